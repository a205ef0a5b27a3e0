/*
 * Launches the program through AppStart and draws the activity that shows into a bitmap using
 * native graphics. The bitmap is written as a PNG, and then the service is stopped so later tests
 * start afresh.
 */
package com.pridanor.rocketskates.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens the launcher activity as Android starts the program and
 * saves what shows to target/screenshots/launcher.png (or the file -Dshot names).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenshot {

    @Test
    public void start() throws Exception {
        Activity shown = AppStart.launch().get();
        File file = new File(System.getProperty("shot", "target/screenshots/launcher.png"));
        save(shown, file);
        System.out.println("Screenshot of " + shown.getClass().getSimpleName() + ": " + file.getAbsolutePath());
        AppStart.stop();
    }

    public static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The launch has already laid out the decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file is made absolute first, so a bare file name still has a parent directory to
        // create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
