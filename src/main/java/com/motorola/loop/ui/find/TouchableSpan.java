/*
 * Text style that paints its span without underline, in a default or highlighted color (both white
 * here), and acts as a tappable link. onTouch highlights on ACTION_DOWN and runs the click handler
 * on ACTION_UP only if the highlight is still set, so a cancelTouch between the two suppresses the
 * click.
 */
package com.motorola.loop.ui.find;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.MotionEvent;
import android.view.View;

/**
 * A implementation of TouchableSpan with highlighted.
 */
public class TouchableSpan extends CharacterStyle implements UpdateAppearance {
    private boolean mLinkHighlight = false;
    private int mDefaultLinkColor = Color.WHITE;
    private int mHighlightedLinkColor = Color.WHITE;
    private Runnable mClickHandler = null;

    public void cancelTouch() {
        mLinkHighlight = false;
    }

    public void setClickHandler(Runnable clickHandler) {
        mClickHandler = clickHandler;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        if (mLinkHighlight) {
            ds.setColor(mHighlightedLinkColor);
        } else {
            ds.setColor(mDefaultLinkColor);
        }
    }

    public boolean onTouch(View widget, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLinkHighlight = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mLinkHighlight && mClickHandler != null) {
                mClickHandler.run();
            }
            mLinkHighlight = false;
        }

        // Every event is reported as consumed, including ones that change nothing.
        return true;
    }
}
