/*
 * Moves the knob to the touch, held within two thirds of the base radius, and turns its offset
 * from the centre into an angle and a power. Every touch event redraws, but the listener hears
 * only when the pair changes. A lift or cancel is treated as a touch at the centre. When disabled,
 * the view ignores touches and draws the knob faded.
 */
package com.pridanor.rocketskates.app.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-axis joystick: it reports the knob's direction as an angle in degrees (0 straight ahead,
 * growing clockwise, 0 to 359) and its distance from the centre as a power from 0 to 100; letting
 * go returns the knob to the centre (power 0).
 */
public class JoystickView extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnJoystickMoveListener listener;
    private float knobX, knobY;
    /**
     * -1 can never be computed, so the first touch always reaches the listener.
     */
    private int lastAngle = -1, lastPower = -1;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.parseColor("#3A3A3A"));
        knobPaint.setColor(Color.parseColor("#E72F2C"));
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Puts the knob back at the centre of the new size.
        knobX = w / 2f;
        knobY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        knobPaint.setAlpha(isEnabled() ? 255 : 90);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), basePaint);
        canvas.drawCircle(knobX, knobY, radius() / 3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dx = 0;
            dy = 0;
        }
        // Knob travel: on a 300 by 300 view the radius is 150 and the reach is 100.
        float reach = radius() * 2 / 3f;
        double distance = Math.hypot(dx, dy);
        // A touch beyond the reach is scaled back along the same line, so at dx 300, dy 0 the knob
        // stops at dx 100 and the power is 100.
        if (distance > reach) {
            dx *= reach / distance;
            dy *= reach / distance;
            distance = reach;
        }
        knobX = getWidth() / 2f + dx;
        knobY = getHeight() / 2f + dy;
        invalidate();
        // The zero check covers a view with no size yet. Power is the distance as a percentage of
        // the reach, e.g. 50 pixels of 100 gives 50.
        int power = reach == 0 ? 0 : (int) Math.round(distance * 100 / reach);
        // atan2(dx, -dy) measures clockwise from straight up, because screen y grows downward: up
        // gives 0 and right gives 90, while left gives -90, which +360 and the modulo turn into
        // 270. At power 0 the angle is forced to 0.
        int angle = power == 0 ? 0 : ((int) Math.round(Math.toDegrees(Math.atan2(dx, -dy))) + 360) % 360;
        if ((angle != lastAngle || power != lastPower) && listener != null) {
            lastAngle = angle;
            lastPower = power;
            listener.onValueChanged(angle, power);
        }
        return true;
    }
}
