// Stand-in for the Wear support library's android.support.wearable.complications.ComplicationText
// (not served by any registry): plain text only. Only the members this program calls.
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {
    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    /** Plain text does not depend on the time. */
    public CharSequence getText(Context context, long dateTimeMillis) {
        return mText;
    }

    @Override
    public String toString() {
        return String.valueOf(mText);
    }
}
