/*
 * Drives the home screen: weather and theme backgrounds, total mileage, and, for a connected
 * skate, its speed or control panel, battery and riding mode. Live updates arrive as broadcasts,
 * handled by a receiver registered when the view is created and unregistered when it is destroyed,
 * which sends weather, skate data, connect and disconnect events to their own refresh methods. The
 * mode wheel is a three-page pager whose page order matches SKATE_MODES. A page change sends the
 * mode to the skate and starts a wait during which incoming skate data does not move the wheel.
 */
package com.pridanor.rocketskates.app.ui.main.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SkateMode;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.BatteryGauge;
import com.pridanor.rocketskates.app.ui.main.r5control.R5ControlActivity;
import com.pridanor.rocketskates.app.ui.main.status.ConnectActivity;
import com.pridanor.rocketskates.app.utils.Utils;

public class HomeFragment extends Fragment {
	private static final String TAG = "HomeFragment";
	private static final long TOGGLE_ANIMATION_DURATION = 500;
	/**
	 * Milliseconds after a page change during which skate data may not reset the wheel, measured
	 * on SystemClock.elapsedRealtime.
	 */
	private static final long SKATE_MODE_WAIT = 5000;
	/**
	 * Page order of the mode wheel; an index here, a wheel page and a label in ModeWheelAdapter
	 * must all refer to the same mode.
	 */
	private static final SkateMode[] SKATE_MODES = new SkateMode[] {
			SkateMode.BEGINNER,
			SkateMode.NORMAL,
			SkateMode.PERFORMANCE
	};

	private LinearLayout speedLayout;
	private LinearLayout controlLayout;
	private TextView weatherDescText;
	private TextView temperatureText;
	private TextView mileageText;
	private TextView mileageUnitText;
	private TextView speedText;
	private TextView speedUnitText;
	private TextView controlText;
	private TextView batteryText;
	private BatteryGauge batteryGauge;
	private ImageSwitcher backgroundSwitcher;
	private ImageSwitcher batteryBackgroundSwitcher;
	private ImageSwitcher weatherIconSwitcher;
	private ImageButton connectionButton;
	private ViewPager modeWheel;
	private ImageButton prevModeButton;
	private ImageButton nextModeButton;

	/**
	 * Time of the last wheel page change; 0 lets the first skate data set the wheel at once.
	 */
	private long lastModeChange = 0;
	/**
	 * -1 marks that no theme or weather icon has been shown yet.
	 */
	private int themeId = -1;
	private int weatherIconId = -1;
	/**
	 * Indexed by the theme id, so Utils.getThemeId must return 0 or 1 for these two-entry arrays.
	 */
	private int[] weatherBackgrounds = {
			R.drawable.home_background_1,
			R.drawable.home_background_2
	};
	private int[] batteryBackgrounds = {
			R.drawable.home_battery_background_1,
			R.drawable.home_battery_background_2
	};
	private int[] connectionButtonBackground = {
			R.drawable.home_bluetooth_button_inactive_1,
			R.drawable.home_bluetooth_button_inactive_2
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		// Paired with the unregister in onDestroyView; the receiver touches this fragment's views,
		// which exist between the two calls.
		getActivity().registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
	}

	private void initView(View view) {
		speedLayout = (LinearLayout) view.findViewById(R.id.speed);
		controlLayout = (LinearLayout) view.findViewById(R.id.control);
		temperatureText = (TextView) view.findViewById(R.id.temperature_text);
		weatherDescText = (TextView) view.findViewById(R.id.weather_desc_text);
		mileageText = (TextView) view.findViewById(R.id.mileage_text);
		mileageUnitText = (TextView) view.findViewById(R.id.mileage_unit_text);
		speedText = (TextView) view.findViewById(R.id.speed_text);
		speedUnitText = (TextView) view.findViewById(R.id.speed_unit_text);
		controlText = (TextView) view.findViewById(R.id.control_text);
		batteryText = (TextView) view.findViewById(R.id.battery_text);
		batteryGauge = (BatteryGauge) view.findViewById(R.id.battery_gauge);
		backgroundSwitcher = (ImageSwitcher) view.findViewById(R.id.background_switcher);
		batteryBackgroundSwitcher = (ImageSwitcher) view.findViewById(R.id.battery_background_switcher);
		weatherIconSwitcher = (ImageSwitcher) view.findViewById(R.id.weather_icon_switcher);
		modeWheel = (ViewPager) view.findViewById(R.id.mode_wheel);
		connectionButton = (ImageButton) view.findViewById(R.id.connection_button);
		prevModeButton = (ImageButton) view.findViewById(R.id.mode_prev_button);
		nextModeButton = (ImageButton) view.findViewById(R.id.mode_next_button);

		controlText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), R5ControlActivity.class);
				startActivity(intent);
			}
		});

		backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});
		batteryBackgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(getActivity());
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				return imageView;
			}
		});
		weatherIconSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return imageView;
			}
		});

		// force sets the background and weather images even when nothing differs from the -1 start
		// values.
		updateWeather(true);
		mileageText.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
		mileageUnitText.setText(AppState.useMile ? "mi" : "km");
		speedUnitText.setText(AppState.useMile ? "mph" : "km/h");

		connectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A live connection offers to disconnect; no skate, or one no longer connected,
				// opens the connect screen instead.
				if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.homefragment_to_disconnect);
					builder.setItems(new CharSequence[] {
							getString(R.string.homefragment_yes),
							getString(R.string.homefragment_no)
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 is yes; the connection is checked again because it may have
							// dropped while the dialog was open.
							if (which == 0 && AppService.get().skate.isConnected()) {
								AppService.get().skate.disconnect();
							}
						}
					});
					builder.create().show();
				} else {
					startActivity(new Intent(getActivity(), ConnectActivity.class));
				}
			}
		});

		modeWheel.setAdapter(new ModeWheelAdapter(getActivity()));
		modeWheel.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// Without a connected skate the page change only moves the wheel; no mode is sent.
				if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
					AppService.get().skate.setMode(SKATE_MODES[position]);
				}

				// Any page change, including one made by updateSkateInfo, restarts the
				// SKATE_MODE_WAIT period.
				lastModeChange = SystemClock.elapsedRealtime();

				// The arrows hide at the ends: page 0 hides prev, page 2 hides next.
				prevModeButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
				nextModeButton.setVisibility(position >= SKATE_MODES.length - 1 ? View.INVISIBLE : View.VISIBLE);
			}
		});
		prevModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modeWheel.getCurrentItem() > 0) {
					modeWheel.setCurrentItem(modeWheel.getCurrentItem() - 1, true);
				}
			}
		});
		nextModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modeWheel.getCurrentItem() < SKATE_MODES.length - 1) {
					modeWheel.setCurrentItem(modeWheel.getCurrentItem() + 1, true);
				}
			}
		});
		// The wheel starts on page 0, where there is no earlier mode.
		prevModeButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the connected or disconnected look from the current state each time the screen
		// resumes.
		boolean connected = AppService.get().skate != null && AppService.get().skate.isConnected();

		if (!connected) {
			skateDisabled();
		} else {
			skateEnabled();
		}
	}

	/**
	 * Only the button changes here; the speed or control panel appears with the next skate data
	 * broadcast.
	 */
	private void skateEnabled() {
		connectionButton.setImageResource(R.drawable.home_bluetooth_button_active);
	}

	private void skateDisabled() {
		clearSkateInfo();
	}

	/**
	 * Refreshes the theme images when the theme id changes or force is set, and the weather text
	 * and icon when weather has arrived or force is set; the icon switcher is reset only when the
	 * icon resource differs.
	 */
	private void updateWeather(boolean force) {
		// Update theme
		int newThemeId = Utils.getThemeId();

		if (newThemeId != themeId || force) {
			themeId = newThemeId;
			backgroundSwitcher.setImageResource(weatherBackgrounds[themeId]);
			batteryBackgroundSwitcher.setImageResource(batteryBackgrounds[themeId]);
		}

		boolean connected = AppService.get().skate != null && AppService.get().skate.isConnected();

		// A connected skate keeps the active button image set by skateEnabled, so only the
		// inactive image follows the theme.
		if (!connected) {
			connectionButton.setImageResource(connectionButtonBackground[themeId]);
		}

		// A weatherId of -1 means no weather yet, though force still fills the text from the
		// current AppState values. The temperature is cast to int, so 23.7 shows as 23.
		if (AppState.weatherId != -1 || force) {
			// Update weather info
			temperatureText.setText(String.format("%d\u02da", (int) AppState.weatherTemperature));
			weatherDescText.setText(AppState.weatherDesc);

			// Update weather icon
			int newWeatherIconId = Utils.getWeatherIcon(AppState.weatherName);

			if ((newWeatherIconId != weatherIconId) || force) {
				weatherIconId = newWeatherIconId;
				weatherIconSwitcher.setImageResource(weatherIconId);
			}
		}
	}

	/**
	 * Resets to the disconnected look: zero speed, empty battery, both panels hidden and the
	 * inactive button for the current theme.
	 */
	private void clearSkateInfo() {
		speedText.setText("0.0");
		updateBatteryGauge(-1);
		speedLayout.setVisibility(View.GONE);
		controlLayout.setVisibility(View.GONE);

		int themeId = Utils.getThemeId();
		connectionButton.setImageResource(connectionButtonBackground[themeId]);
	}

	private void updateSkateInfo() {
		if (AppService.get().skate == null) {
			return;
		}

		// The wheel follows the skate's reported mode only once SKATE_MODE_WAIT has passed since
		// the last page change, so a fresh choice is not undone before the skate reports it. For
		// example, a swipe at 10,000 ms blocks syncing until after 15,000 ms.
		if (SystemClock.elapsedRealtime() - lastModeChange > SKATE_MODE_WAIT) {
			int idx = getCurrentModeIndex();
			modeWheel.setCurrentItem(idx, true);
			prevModeButton.setVisibility(idx > 0 ? View.VISIBLE : View.INVISIBLE);
			nextModeButton.setVisibility(idx < SKATE_MODES.length - 1 ? View.VISIBLE : View.INVISIBLE);
		}

		// A non-empty model selects the control panel with the R5 battery; an empty model shows
		// the master skate's speed to one decimal and the overall battery.
		if (!"".equals(AppService.get().skate.getModel())) {
			speedLayout.setVisibility(View.GONE);
			controlLayout.setVisibility(View.VISIBLE);
			updateBatteryGauge(AppService.get().skate.getR5BatteryCapacity());
		} else {
			speedLayout.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.GONE);
			speedText.setText(String.format("%.1f", AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
			updateBatteryGauge(AppService.get().skate.getOverallBatteryCapacity());
		}
	}

	private void updateBatteryGauge(float battery) {
		// -1 is the no-data value: the text shows -- and the gauge gets -1; otherwise a percentage
		// such as 75 shows 75% and sets the gauge to 0.75.
		if (battery == -1) {
			batteryText.setText("--");
			batteryGauge.setValue(-1);
		} else {
			batteryText.setText(String.format("%.0f%%", battery));
			batteryGauge.setValue(battery / 100.0f);
		}
	}

	private IntentFilter buildBroadcastIntentFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
		filter.addAction(ActonRApp.BroadcastCode.WEATHER_UPDATED);
		filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
		filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);

		return filter;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}

	/**
	 * Actions outside the filter never arrive; each registered action maps to exactly one refresh
	 * method.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ActonRApp.BroadcastCode.WEATHER_UPDATED)) {
				updateWeather(false);
			} else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
				updateSkateInfo();
			} else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
				skateEnabled();
			} else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
				skateDisabled();
			}
		}
	};

	/**
	 * Builds each page from mode_wheel_item with the label for its position; the page view is its
	 * own key, which isViewFromObject compares by identity.
	 */
	private class ModeWheelAdapter extends PagerAdapter {
		private Context context;
		/**
		 * getString runs when the adapter is created, so the fragment must be attached at that
		 * point.
		 */
		private String[] modes = {
				getString(R.string.homefragment_beginner),
				getString(R.string.homefragment_normal),
				getString(R.string.homefragment_pro)
		};
		private View[] items = new View[3];

		public ModeWheelAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.mode_wheel_item, container, false);
			TextView modeText = (TextView) view.findViewById(R.id.mode_text);
			modeText.setText(modes[position]);
			container.addView(view);
			items[position] = view;
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return modes.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Returns the SKATE_MODES index of the master skate's mode, or 0 when there is no skate or the
	 * mode is not listed.
	 */
	private static int getCurrentModeIndex() {
		if (AppService.get().skate != null) {
			for (int i = 0; i < HomeFragment.SKATE_MODES.length; i++) {
				if (AppService.get().skate.getMode(SkateID.MASTER) == SKATE_MODES[i]) {
					return i;
				}
			}
		}
		return 0;
	}
}
