package com.selrolin.fontify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * Stand-in for the fontify library's TextView (not served): a plain TextView that takes the
 * typeface named by the layout's font attribute from the app's assets.
 */
public class TextView extends android.widget.TextView {
    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(this, attrs);
    }

    static void applyFont(android.widget.TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.Fontify);
        String font = a.getString(R.styleable.Fontify_font);
        a.recycle();
        if (font != null && !view.isInEditMode()) {
            view.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), font));
        }
    }
}
