// Stand-in for the Wear support library's android.support.wearable.view.WearableListView
// (not served by any registry): a vertical RecyclerView that reports item taps to its ClickListener
// and scroll changes to its OnScrollListeners. Only the members this program calls.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Only an item tap ever reaches the ClickListener here, so onTopEmptyRegionClick is never called
 * by this stub; the library calls it when the top region is tapped with no item there.
 */
public class WearableListView extends RecyclerView {

    public interface ClickListener {
        void onClick(ViewHolder v);
        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);
        void onAbsoluteScrollChange(int scroll);
        void onScrollStateChanged(int scrollState);
        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);
        void onNonCenterPosition(boolean animate);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static abstract class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    private ClickListener mClickListener;
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private int mAbsoluteScroll;
    private int mCentralPosition = -1;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetLayoutManager();
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onClick((ViewHolder) getChildViewHolder(v));
                        }
                    }
                });
                updateCenter();
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                for (OnScrollListener l : mScrollListeners) {
                    l.onScrollStateChanged(newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                mAbsoluteScroll += dy;
                for (OnScrollListener l : mScrollListeners) {
                    l.onScroll(dy);
                    l.onAbsoluteScrollChange(mAbsoluteScroll);
                }
                updateCenter();
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void resetLayoutManager() {
        setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /** The first fully shown item counts as the central one. */
    private void updateCenter() {
        LayoutManager lm = getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            return;
        }
        // The first fully visible item counts as the central one in this stub, and changes are
        // reported with animate false. The library instead treats the item nearest the list's
        // vertical center as central.
        int pos = ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        if (pos == NO_POSITION || pos == mCentralPosition) {
            return;
        }
        mCentralPosition = pos;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                if (getChildAdapterPosition(child) == pos) {
                    ((OnCenterProximityListener) child).onCenterPosition(false);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(false);
                }
            }
        }
        for (OnScrollListener l : mScrollListeners) {
            l.onCentralPositionChanged(pos);
        }
    }
}
