// Stand-in for the Wear support library's android.support.wearable.view.CircledImageView
// (not served by any registry): an ImageView whose circle radius is half its smaller side.
// Only the members this program calls.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    public CircledImageView(Context context) {
        super(context);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getInitialCircleRadius() {
        int side = Math.min(getWidth(), getHeight());
        return side > 0 ? side / 2f : 1f;
    }
}
