// Stand-in for the Wear support library's android.support.wearable.complications.ComplicationData
// (not served by any registry): the typed values a complication provider sends to a watch face.
// Only the members this program calls, plus the builder setters the system's own providers use.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_NOT_CONFIGURED = 1;
    public static final int TYPE_EMPTY = 2;
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;
    public static final int TYPE_LARGE_IMAGE = 8;
    public static final int TYPE_NO_PERMISSION = 9;
    public static final int TYPE_NO_DATA = 10;

    private final int mType;
    private float mValue;
    private float mMinValue;
    private float mMaxValue;
    private ComplicationText mShortText;
    private ComplicationText mShortTitle;
    private ComplicationText mLongText;
    private Icon mIcon;
    private PendingIntent mTapAction;
    private long mStartTime = 0;
    private long mEndTime = Long.MAX_VALUE;

    private ComplicationData(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public float getValue() {
        return mValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public ComplicationText getShortText() {
        return mShortText;
    }

    public ComplicationText getShortTitle() {
        return mShortTitle;
    }

    public ComplicationText getLongText() {
        return mLongText;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public PendingIntent getTapAction() {
        return mTapAction;
    }

    /**
     * No builder setter changes the times here, so any time from 0 up is active; the library's
     * builder can narrow this with setStartTime and setEndTime.
     */
    public boolean isActive(long dateTimeMillis) {
        return dateTimeMillis >= mStartTime && dateTimeMillis <= mEndTime;
    }

    @Override
    public String toString() {
        return "ComplicationData{type=" + mType + ", value=" + mValue + ", max=" + mMaxValue
                + ", shortText=" + mShortText + ", longText=" + mLongText + "}";
    }

    public static final class Builder {
        private final ComplicationData mData;

        public Builder(int type) {
            mData = new ComplicationData(type);
        }

        public Builder setValue(float value) {
            mData.mValue = value;
            return this;
        }

        public Builder setMinValue(float value) {
            mData.mMinValue = value;
            return this;
        }

        public Builder setMaxValue(float value) {
            mData.mMaxValue = value;
            return this;
        }

        public Builder setShortText(ComplicationText text) {
            mData.mShortText = text;
            return this;
        }

        public Builder setShortTitle(ComplicationText text) {
            mData.mShortTitle = text;
            return this;
        }

        public Builder setLongText(ComplicationText text) {
            mData.mLongText = text;
            return this;
        }

        public Builder setIcon(Icon icon) {
            mData.mIcon = icon;
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            mData.mTapAction = tapAction;
            return this;
        }

        /**
         * Checks nothing; the library's build throws when a field the type requires is missing,
         * such as the short text of a short-text complication.
         */
        public ComplicationData build() {
            return mData;
        }
    }
}
