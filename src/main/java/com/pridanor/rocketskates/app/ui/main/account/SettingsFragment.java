/*
 * Builds the settings page and wires three controls on it. Tapping the profile row opens the
 * edit-profile screen. The distance row opens a dialog whose OK button writes the miles choice
 * into the shared `AppState.useMile`, saves preferences through `Local` and relabels the row. The
 * logout button signs out of Parse, then clears the saved token, the current user and the skate
 * connection and restarts at the login screen. The unit label is set from `AppState.useMile` when
 * the view is built and again after OK, so it follows the shared flag, not the radio buttons.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.selrolin.fontify.TextView;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class SettingsFragment extends Fragment {
    private Button logoutButton;
    private RelativeLayout profileRow;
    private RelativeLayout distanceUnitRow;

    private TextView distanceUnit;
    private TextView notification;

    /**
     * The attached Bundle is empty, so `getArguments()` returns a bundle with no keys rather than
     * null.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment manager adds the returned view itself;
        // `container` only supplies layout parameters here.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        distanceUnit = (TextView) view.findViewById(R.id.distance_unit);
        profileRow = (RelativeLayout) view.findViewById(R.id.profile_row);
        profileRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
            }
        });

        // Read once when the view is built; a later change made somewhere other than this page's
        // dialog shows only after the view is built again.
        distanceUnit.setText(AppState.useMile ? R.string.settingsfragment_mi : R.string.settingsfragment_km);
        distanceUnitRow = (RelativeLayout) view.findViewById(R.id.distance_unit_row);
        distanceUnitRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog view is inflated on each tap with no parent, so the radio buttons
                // always start from the current flag and not from an earlier, cancelled choice.
                final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_distance_unit, null);

                RadioButton radioMile = (RadioButton) dialogView.findViewById(R.id.radio_mi);
                RadioButton radioKm = (RadioButton) dialogView.findViewById(R.id.radio_km);
                // Both buttons are set so that one of them is preselected to match the stored
                // unit.
                radioMile.setChecked(AppState.useMile);
                radioKm.setChecked(!AppState.useMile);

                new AlertDialog.Builder(getActivity())
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the mile button is read: whenever it is unchecked, the unit
                                // becomes kilometres.
                                AppState.useMile =  ((RadioButton) dialogView.findViewById(R.id.radio_mi)).isChecked();
                                Local.savePreferences(getActivity());
                                // The label is refreshed from the flag just set, so it shows the
                                // stored value and not the radio state.
                                distanceUnit.setText(AppState.useMile ? R.string.settingsfragment_mi : R.string.settingsfragment_km);
                            }
                        })
                        .setNegativeButton(R.string.editprofileactivity_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel leaves `AppState.useMile`, the saved preferences and the
                                // label untouched.
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        logoutButton = (Button) view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cleanup in done runs once the Parse logout finishes. It does not look at e,
                // so the local token, user and skate state are cleared even when the logout
                // reports an error, on the activity of the tap, also when this page has left it.
                final Activity activity = getActivity();
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        Local.clearLoginToken(activity);
                        AppState.me = null;

                        // Clear BLE data
                        if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                            AppService.get().skate.disconnect();
                        }
                        AppState.reset();

                        // Finishing the host first removes it from the back stack, so Back on the
                        // login screen does not return to the signed-out page.
                        activity.finish();
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                });
            }
        });
    }

    /**
     * Only forwards to the superclass; the fragment keeps no reference to its host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
