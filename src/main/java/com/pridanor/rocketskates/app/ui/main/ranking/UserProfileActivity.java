/*
 * Shows the profile of the rider stored in AppState.topUser, together with the rank stored in
 * AppState.topUserRank; a tap in the ranking list sets both just before it starts this activity.
 * If no user is set, the activity finishes before inflating its layout. initView finds the views,
 * hides the friend controls and fills every field from the user's fields. onResume then refreshes
 * mileage, gender, birth date and avatar.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.selrolin.fontify.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class UserProfileActivity extends AppCompatActivity {

  private Toolbar toolbar;
  private CircleImageView mAccount_user_image;

  private TextView mAccount_user_name_text;
  private ImageView mAccount_blink, mAccount_rs;
  private TextView mProfile_gender;
  private TextView mProfile_email;
  private TextView mProfile_birth;
  private TextView mProfile_jointime;
  private TextView mProfile_logintime;
  private TextView mProfile_mileage;
  private TextView mProfile_ranking;
  private TextView mProfile_point;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Recreated in a new process, no ranking list has named the user: nothing to show.
    if (AppState.topUser == null) {
      finish();
      return;
    }
    // Inflated only after the guard, so initView and onResume can always dereference
    // AppState.topUser.
    setContentView(R.layout.activity_user_profile);

    initView();
  }

  private void initView() {
    /* Account Header */
    toolbar = (Toolbar) findViewById(R.id.user_profile_toolbar);
    if (toolbar != null) {
      toolbar.setTitle("");
      setSupportActionBar(toolbar);
      // The home-as-up arrow becomes the toolbar's navigation icon, and its click listener closes
      // this screen.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }
    /* Account End */


    /* Profile Start */
    mAccount_user_image = (CircleImageView) findViewById(R.id.account_user_image);
    mAccount_user_name_text = (TextView) findViewById(R.id.account_user_name_text);
    mAccount_blink = (ImageView) findViewById(R.id.account_blink);
    mAccount_rs = (ImageView) findViewById(R.id.account_rs);
    mProfile_gender = (TextView) findViewById(R.id.profile_gender);
    mProfile_email = (TextView) findViewById(R.id.profile_email);
    mProfile_birth = (TextView) findViewById(R.id.profile_birth);
    mProfile_logintime = (TextView) findViewById(R.id.profile_logintime);
    mProfile_jointime = (TextView) findViewById(R.id.profile_jointime);
    mProfile_mileage = (TextView) findViewById(R.id.profile_mileage);
    mProfile_ranking = (TextView) findViewById(R.id.profile_ranking);
    mProfile_point = (TextView) findViewById(R.id.profile_point);
    // The friend buttons of the shared layout belong to the friends' profile.
    findViewById(R.id.invite_to_chat).setVisibility(View.GONE);
    findViewById(R.id.request_box).setVisibility(View.GONE);

    // Shows the skates badge when devices has exactly one entry equal to "RocketSkates", or
    // exactly two entries of any kind. For example, ["RocketSkates"] shows it, a single other name
    // leaves the layout's default image, and three entries also leave it.
    if(AppState.topUser.getJSONArray("devices") !=null){
      if(AppState.topUser.getJSONArray("devices").length() == 1){
        try {
          if(AppState.topUser.getJSONArray("devices").getString(0).equals("RocketSkates")){
            mAccount_rs.setImageResource(R.drawable.account_rs);
          }
        } catch (JSONException e) {
          // A JSONException from reading entry 0 is only printed, and the image is left as it was.
          e.printStackTrace();
        }
      } else if(AppState.topUser.getJSONArray("devices").length() == 2){
        mAccount_rs.setImageResource(R.drawable.account_rs);
      }
    }
    String avatarUrl = "";
    if (AppState.topUser.getParseFile("photo") != null) {
      avatarUrl = AppState.topUser.getParseFile("photo").getUrl();
    }
    Glide.with(this).load(avatarUrl)
            .dontAnimate()
            .placeholder(R.drawable.alien_200)
            .into(mAccount_user_image);

    // The rank comes from the list position the fragment stored, not from the user object.
    mProfile_ranking.setText(String.valueOf(AppState.topUserRank));
    mProfile_mileage.setText(Utils.formatDistance(AppState.topUser.getNumber("mileage") != null ? AppState.topUser.getNumber("mileage").doubleValue() : 0));
    // intValue drops any fraction, so 12.7 points shows 12; a missing value shows 0.
    mProfile_point.setText(String.valueOf(AppState.topUser.getNumber("point") != null ? AppState.topUser.getNumber("point").intValue() : 0));
    mAccount_user_name_text.setText(AppState.topUser.getUsername());
    // Comparing against the constant first handles a null gender, which falls through to "other".
    if("M".equals(AppState.topUser.getString("gender"))){
      mProfile_gender.setText(getString(R.string.male));
    }else if("F".equals(AppState.topUser.getString("gender"))){
      mProfile_gender.setText(getString(R.string.female));
    }else{
      mProfile_gender.setText(getString(R.string.other));
    }
    mProfile_email.setText(AppState.topUser.getEmail());
    // Formats dates as two-digit month, two-digit day and four-digit year, separated by dots, in
    // the default locale.
    SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy");
    if(AppState.topUser.getDate("dob") != null){
      mProfile_birth.setText(sdf.format(AppState.topUser.getDate("dob")));
    }else{
      // A missing birth date shows the current date instead.
      mProfile_birth.setText(sdf.format(new Date()));
    }

    // The object's last update time is shown as the login time, and its creation time as the join
    // time.
    mProfile_logintime.setText(sdf.format(AppState.topUser.getUpdatedAt()));
    mProfile_jointime.setText(sdf.format(AppState.topUser.getCreatedAt()));
    /* Profile End */
  }

  @Override
  public void onResume(){
    super.onResume();
    mProfile_mileage.setText(Utils.formatDistance(AppState.topUser.getNumber("mileage") != null ? AppState.topUser.getNumber("mileage").doubleValue() : 0));
    if("M".equals(AppState.topUser.getString("gender"))){
      mProfile_gender.setText(getString(R.string.male));
    }else if("F".equals(AppState.topUser.getString("gender"))){
      mProfile_gender.setText(getString(R.string.female));
    }else{
      mProfile_gender.setText(getString(R.string.other));
    }
    SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy");
    if(AppState.topUser.getDate("dob") != null){
      mProfile_birth.setText(sdf.format(AppState.topUser.getDate("dob")));
    }else{
      mProfile_birth.setText(sdf.format(new Date()));
    }

    String avatarUrl = "";
    if (AppState.topUser.getParseFile("photo") != null) {
      avatarUrl = AppState.topUser.getParseFile("photo").getUrl();
    }
    Glide.with(this).load(avatarUrl)
            .dontAnimate()
            .placeholder(R.drawable.alien_200)
            .into(mAccount_user_image);
  }
}
