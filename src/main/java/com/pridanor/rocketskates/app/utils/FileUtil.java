package com.pridanor.rocketskates.app.utils;

import com.pridanor.rocketskates.app.ActonRApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the app writes.
 */
public class FileUtil {

    /**
     * A new, empty JPEG file in the app's image folder, named by the time it was made.
     */
    public static File createImageFile() throws IOException {
        File dir = new File(ActonRApp.APP_IMAGE_PATH);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }
}
