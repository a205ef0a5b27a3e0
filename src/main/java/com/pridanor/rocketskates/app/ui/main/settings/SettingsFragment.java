/*
 * Builds the settings page: rows that open the profile and about activities, a distance-unit row,
 * a notification row and a logout button. The unit and notification rows each hold a ViewSwitcher
 * that a tap moves from its summary to its editor, and a hide timer moves back after
 * ROW_HIDE_DELAY. Editor changes write AppState and call Local.savePreferences at once, then
 * refresh the summary. Each of the two rows owns one Timer and its current TimerTask; every tap or
 * edit replaces the pending task, so an editor closes ROW_HIDE_DELAY after the last touch. onPause
 * cancels pending tasks and onDestroyView cancels both timers.
 */
package com.pridanor.rocketskates.app.ui.main.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment {
    /**
     * In milliseconds: an editor closes 5 seconds after its last touch.
     */
    private static final long ROW_HIDE_DELAY = 5000;

    private RelativeLayout profileRow;
    private ViewSwitcher distanceUnitSwitcher;
    private TextView distanceUnitText;
    /**
     * Created anew in initView for each view and kept with the task it currently has scheduled.
     */
    private Timer distanceUnitRowTimer;
    private TimerTask distanceUnitRowTimerTask;
    private RelativeLayout distanceUnitRow;
    private RadioButton distanceUnitKmRadio;
    private RadioButton distanceUnitMiRadio;

    private ViewSwitcher notificationSwitcher;
    private TextView notificationText;
    private Timer notificationRowTimer;
    private TimerTask notificationRowTimerTask;
    private RelativeLayout notificationRow;
    private CheckBox notificationToggle;

    private RelativeLayout aboutRow;
    private Button logoutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        profileRow = (RelativeLayout)view.findViewById(R.id.profile_row);
        profileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
            }
        });
        distanceUnitSwitcher = (ViewSwitcher)view.findViewById(R.id.distance_unit_switcher);
        distanceUnitText = (TextView)view.findViewById(R.id.distance_unit_text);
        // The summary shows the unit from AppState until the editor changes it.
        distanceUnitText.setText(AppState.useMile ? R.string.settingsfragment_mi : R.string.settingsfragment_km);
        distanceUnitRowTimer = new Timer();
        distanceUnitRow = (RelativeLayout)view.findViewById(R.id.distance_unit_row);
        distanceUnitRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Child 0 is the summary and child 1 the editor; 1 - i gives the other one, e.g. 0
                // becomes 1.
                int i = distanceUnitSwitcher.getDisplayedChild();
                i = 1 - i;
                // Only switch to the editor here; switching back is left to the hide timer.
                if(i == 1) {
                    distanceUnitSwitcher.setDisplayedChild(i);
                }
                // A tap on an already open editor does not close it but restarts the countdown.
                setUnitRowHideTimer();
            }
        });
        distanceUnitKmRadio = (RadioButton)view.findViewById(R.id.unit_km_radio);
        distanceUnitKmRadio.setChecked(!AppState.useMile);
        distanceUnitMiRadio = (RadioButton)view.findViewById(R.id.unit_mi_radio);
        distanceUnitMiRadio.setChecked(AppState.useMile);
        distanceUnitKmRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored and persisted immediately, with no separate save step, and
                // the countdown restarts.
                AppState.useMile = false;
                Local.savePreferences(getActivity());
                distanceUnitText.setText(AppState.useMile ? R.string.settingsfragment_mi : R.string.settingsfragment_km);
                setUnitRowHideTimer();
            }
        });
        distanceUnitMiRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.useMile = true;
                Local.savePreferences(getActivity());
                distanceUnitText.setText(AppState.useMile ? R.string.settingsfragment_mi : R.string.settingsfragment_km);
                setUnitRowHideTimer();
            }
        });

        notificationSwitcher = (ViewSwitcher)view.findViewById(R.id.notification_switcher);
        notificationText = (TextView)view.findViewById(R.id.notification_text);
        notificationText.setText(AppState.notificationEnabled ? R.string.settingsfragment_on : R.string.settingsfragment_off);
        notificationRowTimer = new Timer();
        notificationRow = (RelativeLayout)view.findViewById(R.id.notification_row);
        // The rows of the shared layout that only this page handles.
        notificationRow.setVisibility(View.VISIBLE);
        notificationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same summary-to-editor scheme as the distance unit row.
                int i = notificationSwitcher.getDisplayedChild();
                i = 1 - i;
                if(i == 1) {
                    notificationSwitcher.setDisplayedChild(i);
                }
                setNotificationRowHideTimer();
            }
        });
        notificationToggle = (CheckBox)view.findViewById(R.id.notification_toggle);
        notificationToggle.setChecked(AppState.notificationEnabled);
        notificationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read after the click has toggled the checkbox, so this is the new state.
                AppState.notificationEnabled = notificationToggle.isChecked();
                Local.savePreferences(getActivity());
                notificationText.setText(AppState.notificationEnabled ? R.string.settingsfragment_on : R.string.settingsfragment_off);
                setNotificationRowHideTimer();
            }
        });

        aboutRow = (RelativeLayout)view.findViewById(R.id.about_row);
        aboutRow.setVisibility(View.VISIBLE);
        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        logoutButton = (Button)view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Held at tap time because the callback may run later, when getActivity() can
                // return null once the fragment is detached.
                final Activity activity = getActivity();
                Remote.logout(new Remote.RemoteCallback() {
                    @Override
                    public void run() {
                        // Runs only after logout reports success. Parse's session ends too, the
                        // activity of the tap is closed and the login screen opened.
                        ParseUser.logOut();
                        activity.finish();
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                });
            }
        });
    }

    private void setUnitRowHideTimer() {
        // Cancelling the old task leaves only the newest pending; a cancelled TimerTask cannot be
        // scheduled again, so a new one is built each time.
        if(distanceUnitRowTimerTask != null) {
            distanceUnitRowTimerTask.cancel();
        }
        distanceUnitRowTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the switcher change is posted to
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        distanceUnitSwitcher.setDisplayedChild(0);
                    }
                });
            }
        };
        distanceUnitRowTimer.schedule(distanceUnitRowTimerTask, ROW_HIDE_DELAY);
    }

    /**
     * Same restartable hide timer as setUnitRowHideTimer, for the notification switcher.
     */
    private void setNotificationRowHideTimer() {
        if(notificationRowTimerTask != null) {
            notificationRowTimerTask.cancel();
        }
        notificationRowTimerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notificationSwitcher.setDisplayedChild(0);
                    }
                });
            }
        };
        notificationRowTimer.schedule(notificationRowTimerTask, ROW_HIDE_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending hide tasks are dropped while paused, so an editor left open stays open until the
        // next tap or edit restarts its timer.
        if(distanceUnitRowTimerTask != null) {
            distanceUnitRowTimerTask.cancel();
        }

        if(notificationRowTimerTask != null) {
            notificationRowTimerTask.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        // Each view makes its own two timers; their threads end with it.
        distanceUnitRowTimer.cancel();
        notificationRowTimer.cancel();
        super.onDestroyView();
    }
}
