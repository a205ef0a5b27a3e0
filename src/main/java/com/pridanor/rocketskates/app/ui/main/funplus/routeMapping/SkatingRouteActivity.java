/*
 * Summarizes a finished skating route on a map with its distance and average speed, lets the user
 * add a mood note and an optional camera selfie, and uploads them. Saving first uploads the route
 * held in AppState.currentRoute. Only when that succeeds and a selfie file exists is the picture
 * uploaded under the returned routeId, and the screen closes once the last step succeeds. The
 * selfie path is the one piece of state that must survive recreation, so it is saved and restored
 * with the instance state.
 */
package com.pridanor.rocketskates.app.ui.main.funplus.routeMapping;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.utils.FileUtil;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.PolylineOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SkatingRouteActivity extends BaseActivity {
	private static final String TAG = "SkatingRouteActivity";
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	private TextView mileageText;
	private ImageView userImage;
	private TextView userNameText;
	private TextView speedText;
	private EditText moodText;
	private Button saveButton;
	private Button cancelButton;
	private ImageButton selfieButton;
	private RouteMapFragment routeMapFragment;
	private File selfieFile;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_skating_route);

		// On recreation the fragment manager has already restored the map fragment, so it is
		// looked up here instead of added; adding it again would place a second map in the
		// container.
		if (savedInstanceState == null) {
			routeMapFragment = new RouteMapFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.route_map_container, routeMapFragment).commit();
		} else {
			routeMapFragment = (RouteMapFragment) getSupportFragmentManager().findFragmentById(R.id.route_map_container);
			selfieFile = (File) savedInstanceState.getSerializable("selfieFile");
		}
		// Runs after each layout of the map container, refitting the camera to the route and
		// redrawing it so the fit uses the container's current size.
		findViewById(R.id.route_map_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				routeMapFragment.onMapLoaded();
			}
		});

		// The format rounds to whole units, so a 3218.68 m route shows as 2.
		mileageText = (TextView) findViewById(R.id.mileage_text);
		// Route length is in meters; 1609.34 meters per mile
		mileageText.setText(String.format("%.0f", AppState.currentRoute.getLength() / 1609.34));
		userNameText = (TextView) findViewById(R.id.user_name_text);
		userNameText.setText(AppState.me.userName.toUpperCase());
		userImage = (ImageView) findViewById(R.id.user_image);
		Remote.getMyPic(userImage);
		// Dividing by elapsed time and multiplying by 1000 gives meters per second when that time
		// is in milliseconds: 5000 m over 1,000,000 ms is 5 m/s, times 2.236 is about 11.18, shown
		// as 11.
		speedText = (TextView) findViewById(R.id.speed_text);
		// Average speed in m/s converted to mph
		speedText.setText(String.format("%.0f", AppState.currentRoute.getLength() / AppState.odometer.getElapsedTime() * 1000.0f * 2.236));
		moodText = (EditText) findViewById(R.id.mood_text);
		saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The mood is written onto the shared current route before the upload starts.
				AppState.currentRoute.setMood(moodText.getText().toString());

				Remote.uploadRoute(new Remote.RemoteCallback() {
					@Override
					public void data(JsonElement data) {
						routeUploadSuccess(data.getAsJsonObject());
					}

					@Override
					public void error(Exception ex) {
						routeUploadFailed();
					}
				});
			}
		});
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		selfieButton = (ImageButton) findViewById(R.id.selfie_button);
		selfieButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					try {
						// On failure selfieFile keeps its previous value, and the null check below
						// blocks the launch while no file exists; the user is told why.
						selfieFile = FileUtil.createImageFile();
					} catch (IOException ex) {
						Toast.makeText(SkatingRouteActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}

					if (selfieFile != null) {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(selfieFile));
						startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					}
				}
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful capture for this screen's request is handled; a cancelled camera
		// leaves the button image and the file as they were.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			Bitmap image = BitmapFactory.decodeFile(selfieFile.getAbsolutePath());
			// The preview is stretched to the button's current size, ignoring the photo's aspect
			// ratio.
			Bitmap scaledImage = Bitmap.createScaledBitmap(image, selfieButton.getWidth(), selfieButton.getHeight(), false);
			selfieButton.setImageBitmap(scaledImage);

			try {
				// The file on disk is then replaced by a copy at a third of each side, JPEG
				// quality 90, so a later picture upload sends the smaller image; a 3000x4000 photo
				// becomes 1000x1333 by integer division.
				Bitmap image2 = Bitmap.createScaledBitmap(image, image.getWidth() / 3, image.getHeight() / 3, false);
				FileOutputStream out = new FileOutputStream(selfieFile);
				image2.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException ex) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the selfie path while the camera app is in front, in case this activity is
		// recreated before onActivityResult reads the file.
		outState.putSerializable("selfieFile", selfieFile);
	}

	@Override
	protected boolean isBranch() {
		return true;
	}

	@Override
	protected void onNavButtonClicked() {
		// The navigation button leaves without saving, like Cancel.
		finish();
	}

	private void routeUploadSuccess(JsonObject data) {
		// With no selfie the route upload alone completes the save; otherwise the picture is sent
		// under the routeId from the route upload's response, and only its success closes the
		// screen.
		if (selfieFile == null) {
			success();
		} else {
			Remote.uploadRoutePic(data.get("routeId").getAsLong(), selfieFile, new Remote.RemoteCallback() {
				@Override
				public void run() {
					success();
				}

				@Override
				public void error(Exception ex) {
					routePicUploadFailed();
				}
			});
		}
	}

	/**
	 * Failures only show a message and leave the screen open, so Save can be pressed again.
	 */
	private void routeUploadFailed() {
		Toast.makeText(this, "Error occured while saving route", Toast.LENGTH_SHORT).show();
	}

	private void routePicUploadFailed() {
		Toast.makeText(this, "Error occured while uploading picture", Toast.LENGTH_SHORT).show();
	}

	private void success() {
		Toast.makeText(this, "Route saved!", Toast.LENGTH_SHORT).show();
		finish();
	}

	public static class RouteMapFragment extends SupportMapFragment {
		private AMap map;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			initView(view);
		}

		private void initView(View view) {
			map = getMap();
			// Zoom buttons are hidden; the camera is placed by the route fit in onMapLoaded.
			map.getUiSettings().setZoomControlsEnabled(false);
		}

		public void onMapLoaded() {
			// A route of zero length is skipped, leaving the map as it is.
			if (AppState.currentRoute.getLength() > 0) {
				LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

				for (LatLng point : AppState.currentRoute.getLatLngPoints()) {
					boundBuilder.include(point);
				}

				// Padding 0 fits the route bounds to the map's edges.
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 0));
				// Clearing before drawing keeps repeated layout calls from stacking polylines on
				// top of each other.
				map.clear();
				map.addPolyline(new PolylineOptions().addAll(AppState.currentRoute.getLatLngPoints()).width(10).color(Color.RED));
			}
		}
	}
}
