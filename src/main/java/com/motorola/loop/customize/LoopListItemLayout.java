/*
 * List row that responds to being centered in a WearableListView. The centered row turns fully
 * opaque and its ring grows and brightens. Rows away from the center fade to 0.7 alpha, and their
 * ring returns to normal size at 0.7 alpha. Child views are looked up once inflation finishes.
 */
package com.motorola.loop.customize;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.targetnotif.R;

/**
 * Layout for the items in the {@code WearableListView}.
 */
public class LoopListItemLayout extends LinearLayout
        implements WearableListView.OnCenterProximityListener {

    private final static String TAG = "LoopListItemLayout";
    private static final int RING_ANIM_DURATION = 100; // ms
    private final int mFadedCircleColor;
    private final int mChosenCircleColor;

    private TextView mName;
    private float mScale;
    private CircledImageView mRing = null;

    public LoopListItemLayout(Context context) {
        this(context, null);
    }

    public LoopListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Rows start faded, which matches the off-center state until the list reports a centered
        // row.
        setAlpha(0.7f);
        mFadedCircleColor = getResources().getColor(R.color.text_color);
        mChosenCircleColor = getResources().getColor(R.color.setting_item);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mName = (TextView) findViewById(R.id.name);
        // The ring must exist in the inflated layout, because both center callbacks use it
        // directly.
        mRing = (CircledImageView) findViewById(R.id.ring);
    }

    // This method is invoked when the item is centered i.e. selected
    @Override
    public void onCenterPosition(boolean animate) {

        // The ring grows by 8 px of radius (4 × 2). For example, radius 20 becomes 28, giving a
        // scale of 1.4.
        float radius = mRing.getInitialCircleRadius();
        float factor = 4.0f;
        float ringRadius = radius + factor * 2;
        float scale = ringRadius / radius;
        // Both scale axes change together over 100 ms. The animate flag is not consulted, so the
        // change is always animated.
        mRing.animate().scaleX(scale).scaleY(scale).alpha(1f).setDuration(RING_ANIM_DURATION);
        setAlpha(1f);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        mRing.animate().scaleX(1f).scaleY(1f).alpha(0.7f).setDuration(RING_ANIM_DURATION);
        setAlpha(0.7f);
    }
}
