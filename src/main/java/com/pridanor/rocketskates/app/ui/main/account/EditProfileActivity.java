/*
 * Lets the signed-in user edit their profile: weight, height, gender, birth date and picture.
 * initViews fills each row from AppState.me and the Parse photo field. Each row opens a dialog
 * whose confirm button writes the new value into AppState.me, puts it on the current ParseUser,
 * saves in the background and rebuilds AppState.me from that user. A picture change runs picker or
 * camera, then a square crop, then compressImage, then an upload behind a progress dialog. The two
 * file fields carry that chain across onActivityResult and any recreation of the activity.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.utils.FileUtil;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.selrolin.fontify.TextView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class EditProfileActivity  extends AppCompatActivity {

    private Toolbar toolbar;
    private RelativeLayout userRow, weightRow, heightRow, genderRow, birthDateRow;
    private ProgressDialog progressDialog;
    /**
     * Request code for the camera intent; onActivityResult matches it to start cropping from
     * userPhoto.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private ImageView userIcon;
    private TextView userNameText, weightText, heightText, genderImage, birthDateText;
    /**
     * userPhoto receives the camera shot, and userPicFile receives the crop output, which is what
     * gets uploaded. Both are kept in the saved state, for a result that reaches a recreated
     * activity.
     */
    private File userPhoto, userPicFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The files must be restored before any result is delivered, because the camera result
        // reads userPhoto and the crop result uploads userPicFile; on a fresh start both stay
        // null.
        if (savedInstanceState != null) {
            userPhoto = (File) savedInstanceState.getSerializable("userPhoto");
            userPicFile = (File) savedInstanceState.getSerializable("userPicFile");
        }
        initViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved with the state so a pending capture or crop still finds its file if the system
        // recreates the activity while the camera or crop screen is open.
        outState.putSerializable("userPhoto", userPhoto);
        outState.putSerializable("userPicFile", userPicFile);
    }

    /**
     * Builds the screen from AppState.me, which must already be set, and from
     * ParseUser.getCurrentUser(), which must not be null here since it is dereferenced for the
     * photo. savedInstanceState is not read.
     */
    protected void initViews(Bundle savedInstanceState){
        setContentView(R.layout.activity_edit_profile);
        toolbar = (Toolbar)findViewById(R.id.edit_profile_tabbar);

        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Tapping the navigation arrow just finishes this activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        userRow = (RelativeLayout)findViewById(R.id.user_row);
        userIcon = (ImageView)findViewById(R.id.user_icon);
        userNameText = (TextView)findViewById(R.id.user_name_text);

        weightRow = (RelativeLayout)findViewById(R.id.weight_row);
        weightText = (TextView)findViewById(R.id.weight_text);

        heightRow = (RelativeLayout)findViewById(R.id.height_row);
        heightText = (TextView)findViewById(R.id.height_text);

        genderRow = (RelativeLayout)findViewById(R.id.gender_row);
        genderImage = (TextView)findViewById(R.id.gender_image);

        birthDateRow = (RelativeLayout)findViewById(R.id.birth_date_row);
        birthDateText = (TextView)findViewById(R.id.birth_date_text);

        userNameText.setText(AppState.me.userName);
        // Weight is shown as a whole number followed by the lbs unit string.
        weightText.setText(Integer.toString(AppState.me.weight) + getString(R.string.editprofileactivity_lbs));
        heightText.setText(Utils.heightToStr(AppState.me.height));
        // Only the codes M, F and O get a label; any other value leaves the row's text as laid
        // out.
        if(AppState.me.gender.equals("M")){
            genderImage.setText(getString(R.string.male));
        }else if(AppState.me.gender.equals("F")){
            genderImage.setText(getString(R.string.female));
        }else if(AppState.me.gender.equals("O")){
            genderImage.setText(getString(R.string.other));
        }
        birthDateText.setText(Utils.dateToString(AppState.me.dob));

        // url stays empty when the user has no photo field; the alien placeholder shows while the
        // load runs.
        String url="";
        if (ParseUser.getCurrentUser().getParseFile("photo") != null) {
            url = ParseUser.getCurrentUser().getParseFile("photo").getUrl();
        }
        Glide.with(this).load(url).dontAnimate().placeholder(R.drawable.alien_200).into(userIcon);

        weightRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog view is inflated on each tap and pre-filled with the current
                // weight, and the confirm handler reads the text back from this same view.
                final View dialogView=getLayoutInflater().inflate(R.layout.dialog_weight, null);
                ((EditText)dialogView.findViewById(R.id.weight_text)).setText(""+AppState.me.weight);

                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Empty or non-numeric text throws NumberFormatException and
                                    // the catch below drops the edit; the dialog still closes
                                    // because this is the positive button.
                                    int weight=Integer.parseInt(((EditText)dialogView.findViewById(R.id.weight_text)).getText().toString());
                                    // Clamped to 0..250, so an entry of 300 is stored and shown as
                                    // 250, and -5 as 0.
                                    if (weight<0) weight=0;
                                    if (weight>250) weight=250;
                                    AppState.me.weight=weight;
                                    weightText.setText(Integer.toString(weight)+getString(R.string.editprofileactivity_lbs));
                                    // AppState.me is updated first so the put uses the new value,
                                    // then it is rebuilt from the ParseUser so the cached user
                                    // matches what was sent. saveInBackground has no callback, so
                                    // a failed save is not reported and the local value stays
                                    // changed.
                                    ParseUser userParse = ParseUser.getCurrentUser();
                                    if (userParse != null) {
                                        userParse.put("weight", AppState.me.weight);
                                        userParse.saveInBackground();
                                        AppState.me= new User(userParse);
                                    }
                                    //And upload to the skate
                                    if (AppService.get().skate != null && AppService.get().skate.isConnected())
                                        AppService.get().skate.setWeight(weight);

                                } catch (NumberFormatException e) {
                                    // Invalid input leaves AppState.me, the row, the server and
                                    // the skate untouched.
                                    return;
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
                // Pre-fills feet and inches from the stored height in inches: 70 gives 5 and 10.
                final View dialogView=getLayoutInflater().inflate(R.layout.dialog_height, null);
                ((EditText)dialogView.findViewById(R.id.feet_text)).setText(""+(AppState.me.height/12));
                ((EditText)dialogView.findViewById(R.id.inch_text)).setText(""+(AppState.me.height%12));

                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    int feet=Integer.parseInt(((EditText)dialogView.findViewById(R.id.feet_text)).getText().toString());
                                    int inch=Integer.parseInt(((EditText)dialogView.findViewById(R.id.inch_text)).getText().toString());
                                    // Total inches, e.g. 5 ft 10 in gives 70. Inches above 11 are
                                    // not rejected, so 5 ft 14 in gives 74.
                                    int height=feet*12+inch;
                                    // Clamped to 48..94 inches, so 3 ft 0 in (36) becomes 48 and 8
                                    // ft 0 in (96) becomes 94. Unlike weight, height is not sent
                                    // to the skate.
                                    if (height<48) height=48;
                                    if (height>94) height=94;
                                    AppState.me.height=height;
                                    heightText.setText(Utils.heightToStr(height));
                                    ParseUser userParse = ParseUser.getCurrentUser();
                                    if (userParse != null) {
                                        userParse.put("height", AppState.me.height);
                                        userParse.saveInBackground();
                                        AppState.me= new User(userParse);
                                    }

                                } catch (NumberFormatException e) {
                                    return;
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
                // The female button is checked for any gender other than M, including O, so a user
                // stored as O sees female selected.
                final View dialogView=getLayoutInflater().inflate(R.layout.dialog_gender, null);
                ((RadioButton)dialogView.findViewById(R.id.radio_male)).setChecked(AppState.me.gender.equals("M"));
                ((RadioButton)dialogView.findViewById(R.id.radio_female)).setChecked(!AppState.me.gender.equals("M"));

                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only M or F can come out of this dialog, so after confirming the
                                // label is male or female.
                                if(((RadioButton)dialogView.findViewById(R.id.radio_male)).isChecked()){
                                    AppState.me.gender = "M";
                                }else{
                                    AppState.me.gender = "F";
                                }

                                if(AppState.me.gender.equals("M")){
                                    genderImage.setText(getString(R.string.male));
                                }else if(AppState.me.gender.equals("F")){
                                    genderImage.setText(getString(R.string.female));
                                }else if(AppState.me.gender.equals("O")){
                                    genderImage.setText(getString(R.string.other));
                                }


                                // Same write pattern as weight: put, background save without
                                // callback, then AppState.me rebuilt from the ParseUser.
                                ParseUser userParse = ParseUser.getCurrentUser();
                                if (userParse != null) {
                                    userParse.put("gender", AppState.me.gender);
                                    userParse.saveInBackground();
                                    AppState.me = new User(userParse);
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



        birthDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView=getLayoutInflater().inflate(R.layout.dialog_dob, null);
                final DatePicker dobPicker=(DatePicker)dialogView.findViewById(R.id.dob_picker);
                final Calendar dobCal=Calendar.getInstance();
                // When a birth date exists, the calendar takes it and the picker is set to that
                // day. Otherwise the calendar keeps the current moment and the picker its default.
                if (AppState.me.dob!=null)
                {
                    dobCal.setTime(AppState.me.dob);
                    dobPicker.init(dobCal.get(Calendar.YEAR),dobCal.get(Calendar.MONTH),dobCal.get(Calendar.DAY_OF_MONTH),null);
                }

                new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.editprofileactivity_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only year, month and day are replaced. Month is zero-based in
                                // both DatePicker and Calendar, so it passes straight through. The
                                // time of day already in dobCal, from the stored dob or from when
                                // the dialog opened, goes into the saved Date.
                                dobCal.set(dobPicker.getYear(),dobPicker.getMonth(),dobPicker.getDayOfMonth());
                                AppState.me.dob=dobCal.getTime();
                                birthDateText.setText(Utils.dateToString(AppState.me.dob));

                                ParseUser userParse = ParseUser.getCurrentUser();
                                if (userParse != null) {
                                    userParse.put("dob", AppState.me.dob);
                                    userParse.saveInBackground();
                                    AppState.me = new User(userParse);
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

        userRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On API 23 and above, storage permission is requested when missing; below API 23
                // nothing is requested. The picture menu opens right away either way, without
                // waiting for the answer.
                if (ContextCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0x80);
                    }
                }else{
                    Log.e("===========","222222222");
                }

                new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle(R.string.editprofileactivity_change_picture)
                        .setItems(R.array.user_icon_menu_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 hands picking to the crop library, whose result returns
                                // under Crop.REQUEST_PICK. Item 1 launches a camera app that
                                // writes its full-size image to a new file.
                                if(which == 0){
                                    Crop.pickImage(EditProfileActivity.this);
                                }else if(which == 1){
                                    try{
                                        // userPhoto is assigned before the intent starts so
                                        // onActivityResult can crop from it; if the file cannot be
                                        // created, its error message is shown as a toast instead.
                                        userPhoto = FileUtil.createImageFile();
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // If no app can take pictures the choice does nothing; a
                                        // file that cannot be created shows why.
                                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(userPhoto));
                                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                        }
                                    }catch (IOException e){
                                        Toast.makeText(EditProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent result){
        // A cancelled pick or capture matches no branch and is dropped. The crop result is passed
        // on whatever its result code, since handleCrop tells success, error and cancel apart.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        }else if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
            // The image is read from userPhoto, the file handed to the camera, not from the result
            // intent.
            beginCrop(Uri.fromFile(userPhoto));
        }
        else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void beginCrop(Uri source) {
        try {
            // Each crop writes to a new file, and userPicFile points at it so compressImage and
            // the upload work on the cropped output.
            userPicFile =FileUtil.createImageFile();
            Uri outputUri = Uri.fromFile(userPicFile);
            // The crop is forced square; its result comes back to onActivityResult under
            // Crop.REQUEST_CROP.
            new Crop(source).output(outputUri).asSquare().start(EditProfileActivity.this);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // The file is compressed in place before the ParseFile is built, so the upload carries
            // the reduced JPEG.
            compressImage();
            showProgress(getString(R.string.editprofileactivity_uploading));
            final ParseUser userParse = ParseUser.getCurrentUser();
            // The ParseFile built from the cropped file is put on the current user, which must not
            // be null here, and saveInBackground uploads it together with the user.
            ParseFile pFile = new ParseFile(userPicFile);
            userParse.put("photo", pFile);
            userParse.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On success the flags mark AppState.me as having a new picture, and the
                    // stored photo is read back and shown with rounded corners. A read or decode
                    // failure is only logged, and the icon keeps its old image. The progress
                    // dialog closes on both paths.
                    if (e == null) {
                        AppState.me.hasPic = true;
                        AppState.me.picUpdated = true;
                        ParseFile pFile = userParse.getParseFile("photo");
                        try (InputStream in = pFile.getDataStream()) {
                            Bitmap bm = BitmapFactory.decodeStream(in);
                            userIcon.setImageBitmap(Utils.getRoundedCornerBitmap(bm));
                        } catch (ParseException | IOException e1) {
                            e1.printStackTrace();
                        }
                        cancelProgress();
                    } else {
                        cancelProgress();
                    }
                }
            });
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.RESULT_ERROR carries the failure in the result intent, and its message is
            // shown. A cancelled crop matches neither branch and does nothing.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Scales the cropped picture down to at most 400x400 and rewrites it as JPEG
    private void compressImage() {
        // actualHeight starts as the width and actualWidth as the height, and both are passed to
        // createScaledBitmap in that order, so the first is the width. For example, 800x600 gives
        // width 400 and height 300 (scaled by 0.5). 300x1000 keeps width 300 at first, then height
        // is capped to 400 and width scaled by 0.4 to 120, giving 120x400. A square 1000x1000 crop
        // gives 400x400.
        Bitmap bitmap = BitmapFactory.decodeFile(userPicFile.getAbsolutePath());
        float actualHeight = bitmap.getWidth();
        float actualWidth= bitmap.getHeight();
        if (actualHeight> 400.0F) {
            actualWidth*=400.0F/actualHeight;
            actualHeight=400.0F;
        }
        if (actualWidth> 400.0F) {
            actualHeight*= 400.0F/actualWidth;
            actualWidth= 400.0F;
        }

        // With filter set to false the scaling uses no smoothing between pixels.
        Bitmap cropBitmap = Bitmap.createScaledBitmap(bitmap, (int)actualHeight, (int)actualWidth, false);
        FileOutputStream out = null;
        try {
            // Overwrites the cropped file in place at JPEG quality 90. Write errors are swallowed,
            // and the upload then sends whatever the file holds.
            out = new FileOutputStream(userPicFile);
            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
        }

    }


    /**
     * Each call creates a new dialog and keeps only the latest in progressDialog, so every
     * showProgress needs its own cancelProgress before the next show for all dialogs to close.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(EditProfileActivity.this);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Null-guarded and reset, so a second call does nothing.
     */
    public void cancelProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
