/*
 * Lets the user view and edit the profile held in AppState.me: weight, height, gender, birth date
 * and picture. initViews fills each row from AppState.me and gives it a click listener that opens
 * a dialog; a confirmed dialog writes the new value into AppState.me, refreshes the row and calls
 * Remote.updateUserInfo. The picture runs through onActivityResult: a gallery pick or camera shot
 * goes to beginCrop, the square crop comes back to handleCrop, which shrinks the file with
 * compressImage and uploads it. The two File fields carry the picture between these steps and
 * survive recreation through onSaveInstanceState.
 */
package com.pridanor.rocketskates.app.ui.main.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.utils.FileUtil;
import com.pridanor.rocketskates.app.utils.Utils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class EditProfileActivity extends BaseActivity {
    /**
     * Dispatched on in onActivityResult, so it has to differ from Crop.REQUEST_PICK and
     * Crop.REQUEST_CROP, or a camera result would be taken for one of theirs.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private RelativeLayout userRow;
    private ImageView userIcon;
    private TextView userNameText;

    private RelativeLayout weightRow;
    private TextView weightText;

    private RelativeLayout heightRow;
    private TextView heightText;

    private RelativeLayout genderRow;
    private ImageView genderImage;

    private RelativeLayout birthDateRow;
    private TextView birthDateText;

    /**
     * userPhoto receives the camera's full-size shot. userPicFile receives the cropped and shrunk
     * picture that gets uploaded. Both are kept in the saved state, for a result that reaches a
     * recreated activity.
     */
    private File userPhoto;
    private File userPicFile;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("userPhoto", userPhoto);
        outState.putSerializable("userPicFile", userPicFile);
    }

    protected void initViews(Bundle b) {
        setContentView(R.layout.activity_edit_profile_settings);
        // The bundle is null on a first launch; only a recreated activity restores the files, so a
        // pending camera or crop result can still find them.
        if (b != null) {
            userPhoto = (File) b.getSerializable("userPhoto");
            userPicFile = (File) b.getSerializable("userPicFile");
        }

        userRow = (RelativeLayout)findViewById(R.id.user_row);
        userIcon = (ImageView)findViewById(R.id.user_icon);
        userNameText = (TextView)findViewById(R.id.user_name_text);

        weightRow = (RelativeLayout)findViewById(R.id.weight_row);
        weightText = (TextView)findViewById(R.id.weight_text);

        heightRow = (RelativeLayout)findViewById(R.id.height_row);
        heightText = (TextView)findViewById(R.id.height_text);

        genderRow = (RelativeLayout)findViewById(R.id.gender_row);
        genderImage = (ImageView)findViewById(R.id.gender_image);

        birthDateRow = (RelativeLayout)findViewById(R.id.birth_date_row);
        birthDateText = (TextView)findViewById(R.id.birth_date_text);

        // Every row is filled straight from AppState.me, which must already be set when this
        // screen opens.
        userNameText.setText(AppState.me.userName);

        weightText.setText(Integer.toString(AppState.me.weight) + getString(R.string.editprofileactivity_lbs));
        heightText.setText(Utils.heightToStr(AppState.me.height));
        // Any gender other than "M", null included, shows the female icon.
        genderImage.setImageResource("M".equals(AppState.me.gender) ? R.drawable.gender_male_active : R.drawable.gender_female_active);
        birthDateText.setText(Utils.dateToString(AppState.me.dob));

        Remote.getMyPic(userIcon);

        weightRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog view is inflated on each tap and prefilled with the current weight.
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_weight, null);
                ((EditText)dialogView.findViewById(R.id.weight_text)).setText("" + AppState.me.weight);
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Empty or non-numeric input throws NumberFormatException,
                                    // caught below, so the dialog closes with nothing changed; a
                                    // number is clamped to 0..250, e.g. 300 becomes 250 and -5
                                    // becomes 0.
                                    int w = Integer.parseInt(((EditText) dialogView.findViewById(R.id.weight_text)).getText().toString());
                                    if(w < 0) w = 0;
                                    if(w > 250) w = 250;
                                    AppState.me.weight = w;
                                    weightText.setText(Integer.toString(AppState.me.weight) + getString(R.string.editprofileactivity_lbs));
                                    // The server update goes out first; the skate gets the new
                                    // weight only while one is connected.
                                    Remote.updateUserInfo();
                                    if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                                        AppService.get().skate.setWeight(w);
                                    }
                                } catch (NumberFormatException e) {
                                }
                            }
                        })
                        .setNegativeButton(R.string.editprofileactivity_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        heightRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_height, null);
                ((EditText)dialogView.findViewById(R.id.feet_text)).setText("" + AppState.me.height / 12);
                ((EditText)dialogView.findViewById(R.id.inch_text)).setText("" + AppState.me.height % 12);
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    int feet = Integer.parseInt(((EditText) dialogView.findViewById(R.id.feet_text)).getText().toString());
                                    int inch = Integer.parseInt(((EditText) dialogView.findViewById(R.id.inch_text)).getText().toString());
                                    // Recombined and clamped to 48..94 inches (4'0" to 7'10"),
                                    // e.g. 3 ft 2 in = 38 becomes 48; inches are not limited to
                                    // 0-11 alone, so 5 ft 15 in = 75 is kept. A parse failure in
                                    // either field leaves height unchanged.
                                    int height = feet * 12 + inch;
                                    if(height < 4 * 12) height = 4 * 12;
                                    if(height > 7 * 12 + 10) height = 7 * 12 + 10;
                                    AppState.me.height = height;
                                    heightText.setText(Utils.heightToStr(AppState.me.height));
                                    Remote.updateUserInfo();
                                } catch (NumberFormatException e) {
                                }
                            }
                        })
                        .setNegativeButton(R.string.editprofileactivity_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        genderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_gender, null);
                ((RadioButton) dialogView.findViewById(R.id.radio_male)).setChecked("M".equals(AppState.me.gender));
                ((RadioButton) dialogView.findViewById(R.id.radio_female)).setChecked(!"M".equals(AppState.me.gender));
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only "M" or "F" is ever stored from this dialog.
                                AppState.me.gender = ((RadioButton) dialogView.findViewById(R.id.radio_male)).isChecked() ? "M" : "F";
                                genderImage.setImageResource("M".equals(AppState.me.gender) ? R.drawable.gender_male_active : R.drawable.gender_female_active);
                                Remote.updateUserInfo();
                            }
                        })
                        .setNegativeButton(R.string.editprofileactivity_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        birthDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_dob, null);
                final DatePicker dobPicker = (DatePicker) dialogView.findViewById(R.id.dob_picker);
                // The Calendar starts at the current time; with no stored dob the picker keeps its
                // own default date.
                final Calendar dobCal = Calendar.getInstance();
                if(AppState.me.dob != null) {
                    dobCal.setTime(AppState.me.dob);
                    dobPicker.init(dobCal.get(Calendar.YEAR), dobCal.get(Calendar.MONTH), dobCal.get(Calendar.DATE), null);
                }
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only year, month and day are replaced, so the time of day stays
                                // from dobCal; DatePicker months are zero-based like
                                // Calendar.MONTH, so no conversion is needed.
                                dobCal.set(dobPicker.getYear(), dobPicker.getMonth(), dobPicker.getDayOfMonth());
                                AppState.me.dob = dobCal.getTime();
                                birthDateText.setText(Utils.dateToString(AppState.me.dob));
                                Remote.updateUserInfo();
                            }
                        })
                        .setNegativeButton(R.string.editprofileactivity_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        userRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle(R.string.editprofileactivity_change_picture)
                        .setItems(R.array.user_icon_menu_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 picks an existing image through Crop, item 1 takes a
                                // photo; this relies on the order of user_icon_menu_items.
                                if(which == 0)
                                    Crop.pickImage(EditProfileActivity.this);
                                else if(which == 1) {
                                    try {
                                        // The target file is created before the camera intent and
                                        // kept in userPhoto so the result handler can crop it;
                                        // with no camera app nothing is launched, and a
                                        // file-creation IOException ends the tap silently.
                                        userPhoto = FileUtil.createImageFile();
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(userPhoto));
                                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                        }
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A gallery pick returns its Uri in the result data, while the camera writes into
        // userPhoto, so its Uri is rebuilt from the field. A crop result is passed on whatever its
        // code, so handleCrop sees cancels and errors too.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            beginCrop(Uri.fromFile(userPhoto));
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        try {
            // Each crop writes to a fresh file, forced to a 1:1 shape by asSquare; its result
            // returns with Crop.REQUEST_CROP.
            userPicFile = FileUtil.createImageFile();
            Uri destination = Uri.fromFile(userPicFile);
            new Crop(source).output(destination).asSquare().start(this);
        } catch (IOException ex) {
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        // On success the file is shrunk before upload and the progress dialog is shown; both
        // callbacks close it, and success also marks the picture and reloads userIcon. A crop
        // error shows its message, and a cancel does nothing.
        if (resultCode == RESULT_OK) {
            compressImage();
            showProgress(getString(R.string.editprofileactivity_uploading));
            Remote.uploadUserPic(userPicFile, new Remote.RemoteCallback() {
                @Override
                public void run() {
                    AppState.me.hasPic = true;
                    AppState.me.picUpdated = true;
                    Remote.getMyPic(userIcon);
                    cancelProgress();
                }

                @Override
                public void error(Exception e) {
                    cancelProgress();
                }
            });
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Scales the cropped picture down to fit within 400x400 and rewrites it as JPEG.
    private void compressImage() {
        // Width is capped first, then height, keeping the aspect ratio, e.g. 1200x800 becomes
        // 400x266, 300x900 becomes 133x400, and a 1000x1000 square becomes 400x400; smaller images
        // keep their size but are still re-encoded.
        Bitmap orgPic = BitmapFactory.decodeFile(userPicFile.getAbsolutePath());
        float width = orgPic.getWidth();
        float height = orgPic.getHeight();
        if(width > 400) {
            height *= 400.f / width;
            width = 400;
        }
        if(height > 400) {
            width *= 400.f / height;
            height = 400;
        }
        // The false filter flag scales without bilinear filtering.
        Bitmap bm = Bitmap.createScaledBitmap(orgPic, (int)width, (int)height, false);
        try {
            // The JPEG at quality 90 overwrites userPicFile in place, so the upload that follows
            // sends the shrunk file; an IOException here is swallowed.
            FileOutputStream out = new FileOutputStream(userPicFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
        }
    }

    /**
     * A branch screen whose navigation button finishes it.
     */
    protected boolean isBranch() {
        return true;
    }
    protected void onNavButtonClicked() {
        finish();
    }
}
