/*
 * Draws a grey full ring and, over it, a coloured arc whose sweep is the progress times 3.6
 * degrees, so 25 gives a quarter ring. setProgress clamps the value and asks for a redraw.
 */
package com.pridanor.rocketskates.app.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, 0 to 100 (the battery gauge of the
 * dashboard).
 */
public class DonutProgress extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(Color.parseColor("#DDDDDD"));
        fill.setStyle(Paint.Style.STROKE);
        fill.setColor(Color.parseColor("#E72F2C"));
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side and the ring's centre line is inset by one
        // stroke, so on a 200 by 200 view the ring is 20 thick and its centre line spans 20 to
        // 180.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        track.setStrokeWidth(stroke);
        fill.setStrokeWidth(stroke);
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(ring, 0, 360, false, track);
        // Canvas angles run clockwise from three o'clock, so -90 starts the arc at the top.
        canvas.drawArc(ring, -90, progress * 3.6f, false, fill);
    }
}
