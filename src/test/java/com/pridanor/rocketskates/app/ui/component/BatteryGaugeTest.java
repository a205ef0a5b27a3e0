package com.pridanor.rocketskates.app.ui.component;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home page's battery gauge, drawn for real: the level's colour inside the battery frame. It
 * needs only the app's pictures, so the plain application stands in for the app's start here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class BatteryGaugeTest {

    @Test
    public void gaugeShowsTheFrameAroundTheLevelsColour() {
        BatteryGauge gauge = new BatteryGauge(RuntimeEnvironment.getApplication());
        gauge.measure(0, 0);
        gauge.layout(0, 0, gauge.getMeasuredWidth(), gauge.getMeasuredHeight());
        gauge.setValue(0.8f);
        Bitmap shown = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(shown));

        // The frame's edge at the top, and a full battery's green in the middle.
        assertEquals(0xff333d4a, shown.getPixel(shown.getWidth() / 2, 3));
        assertEquals(0xff56ff3a, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
