/*
 * A custom view that draws a battery whose fill follows value, from 0 to 1, with an animated wave
 * along the top. Each frame fills an offscreen bitmap with a colour for the level and keeps only
 * the area under a wave mask, using DST_IN. The mask is shifted sideways and down by the level.
 * The frame image is then drawn on top, the result goes to the screen, and the next frame is
 * scheduled. The view's size is always the background image's size. In the layout editor only the
 * images are loaded and nothing is drawn.
 */
package com.pridanor.rocketskates.app.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.pridanor.rocketskates.app.R;

public class BatteryGauge extends View {
    private float value = 0;
    private Bitmap background, wave;
    private Bitmap maskBitmap, finalBitmap;
    private Canvas maskCanvas, finalCanvas;
    private Paint maskPaint;
    private int maskX;

    /**
     * Colours picked by valueToColor from the level thresholds.
     */
    private static final int COLOR_FULL = 0xff56ff3a;
    private static final int COLOR_HALF = 0xff92ff3a;
    private static final int COLOR_LOW = 0xffffab50;
    private static final int COLOR_EMPTY = 0xffff6950;

    public void setValue(float value) {
        this.value = value;

        // postInvalidate can be called from any thread; the redraw happens later on the UI thread.
        postInvalidate();
    }

    public float getValue() {
        return value;
    }


    public BatteryGauge(Context context) {
        super(context);
        init();
    }

    public BatteryGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        background = BitmapFactory.decodeResource(getResources(), R.drawable.home_battery_background_1);
        wave = BitmapFactory.decodeResource(getResources(), R.drawable.wave);

        if (!isInEditMode()) {

            maskPaint = new Paint();
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            finalBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            finalCanvas = new Canvas(finalBitmap);

            initMask();
        }
    }

    private void initMask() {
        // The mask is at least two wave widths wider than the background so the shifted tiles
        // still cover it. Example: background 100 and wave 30 give (3 + 2) * 30 = 150.
        int maskWidth = (background.getWidth() / wave.getWidth() + 2) * wave.getWidth();
        maskBitmap = Bitmap.createBitmap(maskWidth, background.getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);

        // Save current state.
        maskCanvas.save();
    }


    /**
     * Restoring the state saved in initMask undoes the previous frame's translate before a new one
     * is applied, so shifts do not pile up.
     */
    private void drawMask() {
        // Restore original state
        maskCanvas.restore();
        // Clear the mask
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Draw the mask itself - a wave picture
        maskCanvas.save();
        // The vertical offset is 0 at value 1 and background height minus wave height at value 0,
        // so the wave sinks as the level drops. The -maskX shift scrolls it left.
        maskCanvas.translate(-maskX, (background.getHeight() - wave.getHeight()) * (1 - value));
        for (int x = 0; x < maskBitmap.getWidth(); x += wave.getWidth()) {
            maskCanvas.drawBitmap(wave, x, 0, null);
        }
        // The opaque area below the wave keeps the colour under the wave line. DST_IN uses only
        // the mask's alpha, so the paint's default black is fine.
        maskCanvas.drawRect(0, wave.getHeight(), maskBitmap.getWidth(), maskBitmap.getHeight(), new Paint());

        // The wave moves 2 px per frame and wraps at the wave width, so the tiled pattern repeats
        // without a jump.
        maskX += 2;
        maskX %= wave.getWidth();
    }

    private int valueToColor(float value) {
        // Example: value 0.3 is below 0.4 but at least 0.15, so COLOR_HALF is used.
        if (value >= 0.4f) {
            return COLOR_FULL;
        } else if (value >= 0.15f) {
            return COLOR_HALF;
        } else if (value >= 0.05f) {
            return COLOR_LOW;
        } else {
            return COLOR_EMPTY;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            // A value of -1 draws nothing to the screen. Because postInvalidate is skipped, the
            // animation loop also stops until setValue is called.
            if (value == -1) {
                finalCanvas.drawARGB(0, 0, 0, 0);
            } else {
                // Fill color.
                finalCanvas.drawColor(valueToColor(value));

                // Process mask.
                drawMask();
                finalCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
                // Finally draw the battery frame.
                finalCanvas.drawBitmap(background, 0, 0, null);

                canvas.drawBitmap(finalBitmap, 0, 0, null);

                // Every drawn frame schedules the next, which keeps the wave moving.
                postInvalidate();
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the view always asks for the background image's pixel
        // size.
        setMeasuredDimension(background.getWidth(), background.getHeight());
    }
}
