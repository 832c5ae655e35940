// Stand-in for the Wear support library's android.support.wearable.watchface.WatchFaceStyle
// (not served by any registry): how the system draws its own UI over a watch face.
// Only the members this program calls.
package android.support.wearable.watchface;

import android.content.ComponentName;
import android.content.Context;

public class WatchFaceStyle {
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    public final ComponentName component;
    public final int cardPeekMode;
    public final int peekOpacityMode;
    public final int ambientPeekMode;
    public final int cardProgressMode;
    public final int backgroundVisibility;
    public final boolean showSystemUiTime;
    public final int viewProtectionMode;
    public final int statusBarGravity;
    public final int hotwordIndicatorGravity;
    public final boolean showUnreadCountIndicator;
    public final boolean acceptsTapEvents;

    private WatchFaceStyle(Builder b) {
        component = b.mComponent;
        cardPeekMode = b.mCardPeekMode;
        peekOpacityMode = b.mPeekOpacityMode;
        ambientPeekMode = b.mAmbientPeekMode;
        cardProgressMode = b.mCardProgressMode;
        backgroundVisibility = b.mBackgroundVisibility;
        showSystemUiTime = b.mShowSystemUiTime;
        viewProtectionMode = b.mViewProtectionMode;
        statusBarGravity = b.mStatusBarGravity;
        hotwordIndicatorGravity = b.mHotwordIndicatorGravity;
        showUnreadCountIndicator = b.mShowUnreadCountIndicator;
        acceptsTapEvents = b.mAcceptsTapEvents;
    }

    public static class Builder {
        private final ComponentName mComponent;
        private int mCardPeekMode;
        private int mPeekOpacityMode;
        private int mAmbientPeekMode;
        private int mCardProgressMode;
        private int mBackgroundVisibility;
        private boolean mShowSystemUiTime;
        private int mViewProtectionMode;
        private int mStatusBarGravity;
        private int mHotwordIndicatorGravity;
        private boolean mShowUnreadCountIndicator;
        private boolean mAcceptsTapEvents;

        /**
         * Any Context is accepted, and its class is taken as the watch face component. The
         * library's Builder takes the watch face Service itself.
         */
        public Builder(Context context) {
            mComponent = new ComponentName(context, context.getClass());
        }

        public Builder setCardPeekMode(int mode) {
            mCardPeekMode = mode;
            return this;
        }

        public Builder setPeekOpacityMode(int mode) {
            mPeekOpacityMode = mode;
            return this;
        }

        public Builder setAmbientPeekMode(int mode) {
            mAmbientPeekMode = mode;
            return this;
        }

        public Builder setCardProgressMode(int mode) {
            mCardProgressMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            mBackgroundVisibility = visibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            mShowSystemUiTime = show;
            return this;
        }

        public Builder setViewProtectionMode(int mode) {
            mViewProtectionMode = mode;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            mStatusBarGravity = gravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            mHotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setShowUnreadCountIndicator(boolean show) {
            mShowUnreadCountIndicator = show;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            mAcceptsTapEvents = accepts;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
