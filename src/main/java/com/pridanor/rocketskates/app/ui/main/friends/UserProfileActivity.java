/*
 * Shows another user's profile with a two-tab pager and changes one action button and a request
 * box to match the user's friend relation. The Friend comes from the launching intent's extras.
 * FRIEND opens chat, REQUEST_SENT hides the button, and NONE sends a friend request through Remote
 * plus a text invite through the chat manager. The accept and deny listeners call
 * Remote.replyFriendRequest; on success their callbacks edit the shared AppState.friendRequests
 * and AppState.friends lists. A location request starts in initViews and is removed in onDestroy,
 * and each successful fix stores its address in a field.
 */
package com.pridanor.rocketskates.app.ui.main.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.main.chat.ChatActivity;
import com.pridanor.rocketskates.app.utils.SlidingTabLayout;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

public class UserProfileActivity extends BaseActivity implements AMapLocationListener {
    /**
     * Tab definitions read by ViewPagerAdapter for page count, fragments and tab titles; list
     * order is tab order, so entries must be added before the adapter is attached.
     */
    private List<UserPagerItem> userTab = new ArrayList<UserPagerItem>();
    private Button requestAgreeButton;
    private Button requestDenyButton;
    /**
     * address is filled by onLocationChanged; invite holds the phrase appended to "I Want To " in
     * the chat message, set just before each send.
     */
    private String address,invite;
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * The single action button; its text and visibility follow user.friendRelation, and the
     * request callbacks and DenyRequestCallback change its visibility later.
     */
    Button  button;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    /**
     * Read from the intent in initViews; the static listener classes below reach it through their
     * stored activity reference.
     */
    Friend user;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_profile);
        button = (Button)findViewById(R.id.invite_to_chat);
        viewPager = (ViewPager)findViewById(R.id.user_profile_viewpager);
        slidingTabLayout = (SlidingTabLayout)findViewById(R.id.user_profile_tab);

        // Both tabs are added before setAdapter on the next line because the adapter takes
        // getCount from this list's size.
        userTab.add(new UserPagerItem(getString(R.string.user_profile_routes)));
        userTab.add(new UserPagerItem(getString(R.string.user_profile_photos)));
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

        slidingTabLayout.setViewPager(viewPager);
        // getExtras() returns null when the intent carries no extras, and a missing parcel leaves
        // user null, so this screen needs a Friend under ActonRApp.Extras.USER or the checks below
        // throw NullPointerException.
        user = getIntent().getExtras().getParcelable(ActonRApp.Extras.USER);
        // FRIEND relabels the button for chat and REQUEST_SENT hides it; any other relation keeps
        // the layout's own text.
        if(user.friendRelation == Friend.FriendRelation.FRIEND){
            button.setText(getString(R.string.user_profile_start_chat));
        }
        if(user.friendRelation == Friend.FriendRelation.REQUEST_SENT){
            button.setVisibility(View.GONE);
        }
        setTitle(user.userName);
        requestAgreeButton = (Button) findViewById(R.id.request_agree_button);
        requestAgreeButton.setOnClickListener(new AcceptRequestListener(this));
        findViewById(R.id.request_deny_button).setOnClickListener(new DenyRequestListener(this));
        // The accept/deny box appears only when this user has sent the current user a request
        // (REQUEST_RECEIVED).
        findViewById(R.id.request_box).setVisibility(user.friendRelation == Friend.FriendRelation.REQUEST_RECEIVED ? View.VISIBLE : View.GONE);
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // This activity is the listener, so fixes arrive in onLocationChanged(AMapLocation);
        // onDestroy removes it again.
        mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
        findViewById(R.id.user_row).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.user_name_text)).setText(user.userName);
        Remote.getUserPic(user, (ImageView) findViewById(R.id.user_image));
            // The branches are plain ifs, not else-ifs. None of them changes friendRelation, so at
            // most one of them does anything on a given click.
            button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);
                intent.putExtra(ActonRApp.Extras.USER, user);
                if(user.friendRelation == Friend.FriendRelation.FRIEND) {

                    startActivity(intent);
                }if(user.friendRelation == Friend.FriendRelation.REQUEST_SENT){
                button.setVisibility(View.GONE);}
                if(user.friendRelation == Friend.FriendRelation.NONE){
                    // A user with zero skating mileage skips the choice dialog and gets the "Be
                    // Your Friend" invite directly; anyone else is offered the
                    // R.array.invite_to_chat options.
                    if(user.totalSkatingMileage==0){
                        invite = "Be Your Friend";
                        // requestFriend reports back through the callback, but the chat message
                        // below is built and sent straight away, whether or not that request
                        // succeeds.
                        Remote.requestFriend(user.userName, new Remote.RemoteCallback() {
                            @Override
                            public void run() {
                                button.setVisibility(View.GONE);
                            }

                            @Override
                            public void error(Exception e) {
                                Toast.makeText(UserProfileActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The chat account name is "user" followed by the id. An id of "42" gives
                        // "user42", which is also the name deleted in onSuccess.
                        String username = "user"+user.id;
                        EMConversation conversation = EMChatManager.getInstance().getConversation(username);
                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                        // With invite set above, the body reads "I Want To Be Your Friend".
                        TextMessageBody txtBody = new TextMessageBody("I Want To "+invite);

                                message.addBody(txtBody);
                        message.setReceipt(username);
                        // The message is added to the local conversation before sending. Once the
                        // send succeeds, the conversation under the same name is deleted again.
                        conversation.addMessage(message);
                        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                            @Override
                            public void onSuccess() {

                                EMChatManager.getInstance().deleteConversation("user"+user.id);

                            }

                            @Override
                            public void onError(int i, String s) {

                            }

                            @Override
                            public void onProgress(int i, String s) {

                            }
                        });
                    }else {
                        // The dialog item index picks the phrase: 0 rent, 1 try, 2 ride together,
                        // 3 be friends. Every branch sends the same friend request with the same
                        // callback.
                        AlertDialog dialog = new AlertDialog.Builder(UserProfileActivity.this).setTitle(R.string.iwantto)
                                .setItems(R.array.invite_to_chat, new DialogInterface.OnClickListener() {


                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            invite = "Rent Your RocketSkates";
                                            Remote.requestFriend(user.userName, new Remote.RemoteCallback() {
                                                @Override
                                                public void run() {
                                                    button.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void error(Exception e) {
                                                    Toast.makeText(UserProfileActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else if (which == 1) {
                                            invite = "Try Your RocketSkates";
                                            Remote.requestFriend(user.userName, new Remote.RemoteCallback() {
                                                @Override
                                                public void run() {
                                                    button.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void error(Exception e) {
                                                    Toast.makeText(UserProfileActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                                                }
                                            });                                    }
                                        else if (which == 2) {
                                            invite = "Ride Together";
                                            Remote.requestFriend(user.userName, new Remote.RemoteCallback() {
                                                @Override
                                                public void run() {
                                                    button.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void error(Exception e) {
                                                    Toast.makeText(UserProfileActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                                                }
                                            });                                    }
                                        else if (which == 3) {
                                            invite = "Be Your Friend";
                                            Remote.requestFriend(user.userName, new Remote.RemoteCallback() {
                                                @Override
                                                public void run() {
                                                    button.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void error(Exception e) {
                                                    Toast.makeText(UserProfileActivity.this, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                        // This runs after the branch for every index. If which
                                        // falls outside 0 to 3, no friend request is sent and
                                        // invite keeps its earlier value, which is null on a first
                                        // use and so gives the text "I Want To null".
                                        String username = "user"+user.id;
                                        EMConversation conversation = EMChatManager.getInstance().getConversation(username);
                                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                                        TextMessageBody txtBody = new TextMessageBody("I Want To "+invite);

                                        message.addBody(txtBody);
                                        message.setReceipt(username);
                                        conversation.addMessage(message);
                                        // As in the direct path, a successful send deletes the
                                        // local conversation for "user"+id; failures and progress
                                        // are ignored.
                                        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                                            @Override
                                            public void onSuccess() {

                                                EMChatManager.getInstance().deleteConversation("user"+user.id);

                                            }

                                            @Override
                                            public void onError(int i, String s) {

                                            }

                                            @Override
                                            public void onProgress(int i, String s) {

                                            }
                                        });


                                    }
                                }).create();
                        dialog.show();
                    }}}});
    }




    @Override
    protected boolean isBranch() {
        return true;
    }

    @Override
    protected void onNavButtonClicked() {
        finish();
    }

    /**
     * Backs the pager and also gives SlidingTabLayout its tab labels through TabItemName, all read
     * from userTab by position.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter implements SlidingTabLayout.TabItemName{

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the manager does not already hold the
            // fragment for that position, so createFragment is not run on every page switch.
            return userTab.get(position).createFragment();
        }

        @Override
        public int getCount() {
            return userTab.size();
        }

        @Override
        public String getTabName(int position) {
            return userTab.get(position).getTitle();
        }
    }

    @Override
    public void onLocationChanged(com.amap.api.location.AMapLocation aMapLocation) {
        // Only fixes with error code 0 update address, and the null check stops getAMapException
        // being called on a null fix; failed fixes leave the previous address in place.
        if(aMapLocation !=null && aMapLocation.getAMapException().getErrorCode() == 0){
            address = aMapLocation.getAddress();

        }
    }

    /**
     * The plain android.location callbacks are required by the listener interface; only the
     * AMapLocation overload above does any work.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // Accepts the pending friend request from the shown user.
    private static class AcceptRequestListener implements View.OnClickListener {
        /**
         * Kept so the static listener can read the activity's user id and hand itself to the
         * callback, which reaches the activity's views through it.
         */
        final UserProfileActivity activity;

        AcceptRequestListener(UserProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Passing true accepts the request; the result arrives in AcceptRequestCallback.run.
            Remote.replyFriendRequest(activity.user.id, true, new AcceptRequestCallback(this));
        }
    }

    // Moves the accepted request into the friends list.
    private static class AcceptRequestCallback extends Remote.RemoteCallback {
        final AcceptRequestListener listener;

        AcceptRequestCallback(AcceptRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Only the agree button is hidden; the deny button and the request box stay visible,
            // and user.friendRelation on this screen is not changed.
            listener.activity.requestAgreeButton.setVisibility(View.GONE);
            // Finds the first pending request with the same id, removes it, marks it FRIEND and
            // appends it to AppState.friends. The break ends the loop right after remove(i), so
            // the shifted indices are never read; with no match, neither list changes.
            for (int i = 0; i < AppState.friendRequests.size(); i++) {
                if (AppState.friendRequests.get(i).id.equals(listener.activity.user.id)) {
                    Friend f = AppState.friendRequests.remove(i);
                    f.friendRelation = Friend.FriendRelation.FRIEND;
                    AppState.friends.add(f);
                    break;
                }
            }
        }
    }

    // Declines the pending friend request from the shown user.
    private static class DenyRequestListener implements View.OnClickListener {
        final UserProfileActivity activity;

        DenyRequestListener(UserProfileActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Passing false declines the request; DenyRequestCallback.run handles success.
            Remote.replyFriendRequest(activity.user.id, false, new DenyRequestCallback(this));
        }
    }

    // Drops the declined request and shows the invite button again.
    private static class DenyRequestCallback extends Remote.RemoteCallback {
        final DenyRequestListener listener;

        DenyRequestCallback(DenyRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // The agree button is hidden and the action button shown again, but its text and click
            // behaviour still come from the relation read in initViews.
            listener.activity.requestAgreeButton.setVisibility(View.GONE);
            listener.activity.button.setVisibility(View.VISIBLE);
            // Removes only the first request whose id matches; any later duplicate stays in
            // AppState.friendRequests.
            for (int i = 0; i < AppState.friendRequests.size(); i++) {
                if (AppState.friendRequests.get(i).id.equals(listener.activity.user.id)) {
                    AppState.friendRequests.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Updates are removed before super.onDestroy so that fixes stop reaching this activity
        // once it is destroyed.
        mLocationManagerProxy.removeUpdates(this);
        super.onDestroy();
    }
}
