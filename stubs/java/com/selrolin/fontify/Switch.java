package com.selrolin.fontify;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the fontify library's Switch (not served): a plain Switch with the layout's font.
 */
public class Switch extends android.widget.Switch {
    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView.applyFont(this, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TextView.applyFont(this, attrs);
    }
}
