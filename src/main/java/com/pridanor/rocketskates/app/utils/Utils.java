package com.pridanor.rocketskates.app.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;

import java.text.ParseException;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: pictures, dates and units.
 */
public class Utils {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final double KM_PER_MILE = 1.609344;

    /**
     * Crops the picture to the circle inside it; null stays null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static String dateToString(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static Date stringToDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A distance kept in km, shown with one decimal in the unit the user chose (AppState.useMile).
     */
    public static String formatDistance(double km) {
        return String.format(Locale.US, "%.1f", AppState.useMile ? km / KM_PER_MILE : km);
    }

    /**
     * A height in inches as feet and inches, e.g. 70 gives 5'10".
     */
    public static String heightToStr(int inches) {
        return (inches / 12) + "'" + (inches % 12) + "\"";
    }

    /**
     * The home screen's theme: 0 by day (6:00 to 17:59), 1 by night.
     */
    public static int getThemeId() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 6 && hour < 18 ? 0 : 1;
    }

    /**
     * The icon of a weather condition's main name, as the weather service gives it ("Clear",
     * "Clouds", "Rain", ...); anything else shows clouds.
     */
    public static int getWeatherIcon(String weatherName) {
        if ("Clear".equals(weatherName)) {
            return R.drawable.weather_clear;
        } else if ("Rain".equals(weatherName) || "Drizzle".equals(weatherName)) {
            return R.drawable.weather_rain;
        } else if ("Snow".equals(weatherName)) {
            return R.drawable.weather_snow;
        } else if ("Thunderstorm".equals(weatherName)) {
            return R.drawable.weather_storm;
        }
        return R.drawable.weather_clouds;
    }

    /**
     * Kilometres from the last GPS fix to a user's location ("latitude longitude", or a geohash),
     * or -1 when either is unknown.
     */
    public static double getDistance(String location) {
        if (location == null || location.isEmpty() || AppState.lastGpsLocation == null) {
            return -1;
        }
        double[] lat = {-90, 90};
        double[] lon = {-180, 180};
        if (location.contains(" ")) {
            String[] parts = location.trim().split("\\s+");
            lat[0] = lat[1] = Double.parseDouble(parts[0]);
            lon[0] = lon[1] = Double.parseDouble(parts[1]);
        } else {
            boolean even = true;
            for (char c : location.toCharArray()) {
                int bits = "0123456789bcdefghjkmnpqrstuvwxyz".indexOf(c);
                for (int b = 4; b >= 0; b--) {
                    double[] range = even ? lon : lat;
                    double mid = (range[0] + range[1]) / 2;
                    range[((bits >> b) & 1) == 1 ? 0 : 1] = mid;
                    even = !even;
                }
            }
        }
        float[] metres = new float[1];
        android.location.Location.distanceBetween(AppState.lastGpsLocation.getLatitude(),
                AppState.lastGpsLocation.getLongitude(), (lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2, metres);
        return metres[0] / 1000.0;
    }

    /**
     * A skating time in ms as hours and minutes, e.g. 3,720,000 gives "1:02".
     */
    public static String formatTime(long millis) {
        long minutes = millis / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * A running time in ms as hours, minutes and seconds, e.g. 3,725,000 gives "1:02:05".
     */
    public static String getTimeString(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
