/*
 * Moves a knob along a vertical rounded track with the touch, clamped to the track, and maps its
 * offset from the centre to a signed percentage. The listener hears only when that value changes.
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
 * A one-axis joystick: pushing the knob up reports a power from 1 to 100, pulling it down a brake
 * from -1 to -100; letting go returns it to the centre (0).
 */
public class R5JoystickView extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int power);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnJoystickMoveListener listener;
    private float offset;
    /**
     * Starts at 0, so a touch that stays at the centre, or a release from the centre, reports
     * nothing.
     */
    private int lastPower;

    public R5JoystickView(Context context) {
        this(context, null);
    }

    public R5JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#3A3A3A"));
        knobPaint.setColor(Color.parseColor("#E72F2C"));
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener) {
        this.listener = listener;
    }

    private float reach() {
        // Travel of the knob's centre, half the height less half the width: 100 wide by 400 high
        // gives 150.
        return getHeight() / 2f - getWidth() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = getWidth() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), half, half, trackPaint);
        canvas.drawCircle(half, getHeight() / 2f + offset, half * 0.8f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // At least 1, so a track no taller than it is wide neither divides by zero nor inverts the
        // clamp.
        float reach = Math.max(reach(), 1);
        offset = event.getY() - getHeight() / 2f;
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            offset = 0;
        }
        offset = Math.max(-reach, Math.min(reach, offset));
        invalidate();
        // The offset is negated because screen y grows downward: with reach 150, a touch 75 above
        // the centre gives 50, and one at the bottom edge, clamped to 150 below, gives -100.
        int power = Math.round(-offset * 100 / reach);
        if (power != lastPower && listener != null) {
            lastPower = power;
            listener.onValueChanged(power);
        }
        return true;
    }
}
