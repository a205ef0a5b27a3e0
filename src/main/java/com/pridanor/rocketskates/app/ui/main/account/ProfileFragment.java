/*
 * Shows a read-only profile summary: name, photo, gender, email, dates, mileage, points, ranking
 * and device badges, read from AppState.me and the current ParseUser. initView fills everything
 * once when the view is created. It also starts an asynchronous cloud call whose callback sets
 * only the ranking. onResume refreshes gender, birth date and photo, which the edit screen
 * changes, plus mileage. ParseUser.getCurrentUser() and AppState.me must both be set before the
 * view is built.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.selrolin.fontify.TextView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class ProfileFragment extends Fragment {

    private CircleImageView mAccount_user_image;
    private TextView mAccount_user_name_text,mProfile_gender,mProfile_email,mProfile_birth,
            mProfile_jointime,mProfile_logintime,mProfile_ranking,mProfile_mileage,mProfile_point;
    private ImageView mAccount_blink,mAccount_rs;


    /**
     * The arguments bundle is empty, and nothing shown reads it.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        initView(view);
        return view;
    }

    private void initView(View view)
    {
        mAccount_user_image =(CircleImageView)view.findViewById(R.id.account_user_image);
        mAccount_user_name_text=(TextView)view.findViewById(R.id.account_user_name_text);
        mAccount_blink=(ImageView)view.findViewById(R.id.account_blink);
        mAccount_rs=(ImageView)view.findViewById(R.id.account_rs);

        mProfile_gender=(TextView)view.findViewById(R.id.profile_gender);
        mProfile_email=(TextView)view.findViewById(R.id.profile_email);
        mProfile_birth=(TextView)view.findViewById(R.id.profile_birth);
        mProfile_logintime=(TextView)view.findViewById(R.id.profile_logintime);
        mProfile_jointime=(TextView)view.findViewById(R.id.profile_jointime);
        mProfile_mileage=(TextView)view.findViewById(R.id.profile_mileage);
        mProfile_ranking=(TextView)view.findViewById(R.id.profile_ranking);
        mProfile_point=(TextView)view.findViewById(R.id.profile_point);

        // The devices array picks badge images. With one entry, RocketSkates or Blink sets
        // mAccount_rs to the matching image, so a lone Blink shows in that slot. With two entries
        // both badges show, whatever their names. Other lengths or names leave the layout's
        // images.
        if(ParseUser.getCurrentUser().getJSONArray("devices")!=null)
        {
            if(ParseUser.getCurrentUser().getJSONArray("devices").length()==1)
            {
                try {
                    if (ParseUser.getCurrentUser().getJSONArray("devices").getString(0).equals("RocketSkates"))
                        mAccount_rs.setImageResource(R.drawable.account_rs);
                    else if(ParseUser.getCurrentUser().getJSONArray("devices").getString(0).equals("Blink"))
                        mAccount_rs.setImageResource(R.drawable.account_blink);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(ParseUser.getCurrentUser().getJSONArray("devices").length()==2)
            {
                mAccount_rs.setImageResource(R.drawable.account_rs);
                mAccount_blink.setImageResource(R.drawable.account_blink);
            }
        }

        String url="";
        if(ParseUser.getCurrentUser().getParseFile("photo")!=null)
            url=ParseUser.getCurrentUser().getParseFile("photo").getUrl();
        Glide.with(getContext()).load(url).dontAnimate().placeholder(R.drawable.alien_200).into(mAccount_user_image);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        // The ranking arrives in the callback after the view is built; an error, or a result of 0
        // or 500, leaves the field as laid out.
        ParseCloud.callFunctionInBackground("getRanking", params, new FunctionCallback<Integer>() {
            @Override
            public void done(Integer integer, ParseException e) {
                if (e==null && integer!=0 && integer!=500)
                    mProfile_ranking.setText(integer.toString());
            }
        });


        mProfile_mileage.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
        mProfile_point.setText(String.valueOf(AppState.me.point));
        mAccount_user_name_text.setText(AppState.me.userName);

        if(AppState.me.gender.equals("M")){
            mProfile_gender.setText(getString(R.string.male));
        }else if(AppState.me.gender.equals("F")){
            mProfile_gender.setText(getString(R.string.female));
        }else if(AppState.me.gender.equals("O")){
            mProfile_gender.setText(getString(R.string.other));
        }
        mProfile_email.setText(AppState.me.email);
        // Dates are formatted month.day.year, e.g. 03.14.1990, and a missing birth date shows
        // today's date.
        SimpleDateFormat format = new SimpleDateFormat("MM.dd.yyyy");
        if (AppState.me.dob!=null) mProfile_birth.setText(format.format(AppState.me.dob));
        else mProfile_birth.setText(format.format(new Date()));
        // Last login is taken from the user's updatedAt, which any save of the user moves forward,
        // and the join time from createdAt.
        mProfile_logintime.setText(format.format(ParseUser.getCurrentUser().getUpdatedAt()));
        mProfile_jointime.setText(format.format(ParseUser.getCurrentUser().getCreatedAt()));


    }

    @Override
    public void onResume() {
        super.onResume();
        // User name, email, points, ranking and badges are not refreshed here, only the values set
        // below.
        mProfile_mileage.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
        if(AppState.me.gender.equals("M")){
            mProfile_gender.setText(getString(R.string.male));
        }else if(AppState.me.gender.equals("F")){
            mProfile_gender.setText(getString(R.string.female));
        }else if(AppState.me.gender.equals("O")){
            mProfile_gender.setText(getString(R.string.other));
        }
        SimpleDateFormat format = new SimpleDateFormat("MM.dd.yyyy");
        if (AppState.me.dob!=null) mProfile_birth.setText(format.format(AppState.me.dob));
        else
            mProfile_birth.setText(format.format(new Date()));
        String url="";
        if(ParseUser.getCurrentUser().getParseFile("photo")!=null)
            url=ParseUser.getCurrentUser().getParseFile("photo").getUrl();
        Glide.with(getContext()).load(url).dontAnimate().placeholder(R.drawable.alien_200).into(mAccount_user_image);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
