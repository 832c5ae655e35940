/*
 * Passes each scroll position change of a ScrollView on to one optional listener.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to a listener.
 */
public class ExtendedScrollView extends ScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(ExtendedScrollView v, int l, int t, int oldl, int oldt);
    }

    private OnScrollViewListener mOnScrollViewListener;

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mOnScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The parent updates first, so the listener sees the new scroll position. l and t are the
        // new offsets; oldl and oldt are the previous ones.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollViewListener != null) {
            mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
