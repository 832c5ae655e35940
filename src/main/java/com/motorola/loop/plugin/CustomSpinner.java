package com.motorola.loop.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The editors' complication spinner. The editors detach it themselves when they go away, which
 * closes its drop-down, so onDetachedFromWindow is public here.
 */
public class CustomSpinner extends Spinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
