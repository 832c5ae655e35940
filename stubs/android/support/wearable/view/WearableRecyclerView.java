// Stand-in for the Wear support library's android.support.wearable.view.WearableRecyclerView
// (not served by any registry): a plain RecyclerView. Only the members this program calls.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class WearableRecyclerView extends RecyclerView {
    public WearableRecyclerView(Context context) {
        super(context);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
