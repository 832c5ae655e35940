/*
 * Extends ViewPager so that any number of page-change listeners can be attached. One
 * MasterListener is registered with the base class, and every listener passed to this pager joins
 * its set and receives each scroll, selection and state event. An optional PageIndicator is itself
 * such a listener and shows one dot per page with the current one highlighted. setPageIndicator
 * and setAdapter both rebuild its dots from the adapter count, so either may be called first. Each
 * intercepted touch makes the indicator visible and restarts an 800 ms timer that fades it out and
 * hides it.
 */
package com.motorola.omni;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class PagedViewPager extends ViewPager {

    /**
     * Milliseconds without an intercepted touch before the indicator fades out; setAdapter also
     * starts this timer once dots exist.
     */
    private static final int INACTIVITY_TIMEOUT = 800;

    private PageIndicator mPageIndicator = null;
    private InactivityHandler mInactivityHandler = null;
    private MasterListener mMasterListener = new MasterListener();

    public PagedViewPager(Context context) {
        this(context, null);
    }

    public PagedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls the base method directly because this class overrides setOnPageChangeListener to
        // add to the master set. Going through the override would add the master listener to
        // itself and leave the base pager with no listener.
        super.setOnPageChangeListener(mMasterListener);
    }

    public void setPageIndicator(PageIndicator indicator) {
        // Cancel any pending fade before dropping the old handler, since that message would still
        // hide the previous indicator.
        if (mInactivityHandler != null) {
            mInactivityHandler.removeCallbacksAndMessages(null);
            mInactivityHandler = null;
        }
        if (mPageIndicator != null) {
            removeOnPageChangeListener(mPageIndicator);
        }
        mPageIndicator = indicator;
        if (mPageIndicator != null) {
            // Goes through the override, so the indicator joins the master set beside any other
            // listeners.
            setOnPageChangeListener(mPageIndicator);
            PagerAdapter adapter = getAdapter();
            if (adapter != null) {
                mPageIndicator.setSize(adapter.getCount());
                // Only highlight when dots exist, because onPageSelected casts
                // getChildAt(position) and an empty row has no child to return.
                if (adapter.getCount() > 0) {
                    mPageIndicator.onPageSelected(getCurrentItem());
                }
            }
            // The timer is not started here; it first runs on the next touch or setAdapter call.
            mInactivityHandler = new InactivityHandler(mPageIndicator);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Dots are rebuilt and page 0 is marked before the base adapter is swapped; a null or
        // empty adapter leaves the indicator with no dots and no timer restart.
        if (mPageIndicator != null) {
            if ((adapter != null) && (adapter.getCount() > 0)) {
                mPageIndicator.setSize(adapter.getCount());
                mPageIndicator.onPageSelected(0);
                setupInactivityTimer();
            } else {
                mPageIndicator.setSize(0);
            }
        }
        super.setAdapter(adapter);
    }

    /**
     * Each call removes the pending message and posts a new one, so the hide keeps moving back:
     * touches at 0 ms and 500 ms hide the indicator at 1300 ms.
     */
    private void setupInactivityTimer() {
        if (mInactivityHandler != null) {
            mInactivityHandler.removeCallbacksAndMessages(null);
            mInactivityHandler.sendEmptyMessageDelayed(0, INACTIVITY_TIMEOUT);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mPageIndicator != null) {
            mPageIndicator.setVisibility(VISIBLE);
            setupInactivityTimer();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Adds instead of replacing, so two calls leave both listeners attached.
        addOnPageChangeListener(listener);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mMasterListener.addListener(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mMasterListener.removeListener(listener);
    }

    /**
     * Holds the indicator only weakly, so a queued hide message does not keep a detached view
     * alive. If the view still exists when the message runs, it starts the platform fade-out
     * animation and sets the view GONE.
     */
    private static class InactivityHandler extends Handler {

        private WeakReference<View> mViewrRef = null;

        private InactivityHandler(View v) {
            mViewrRef = new WeakReference<>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            View v = mViewrRef.get();
            if (v != null) {
                Animation anim = AnimationUtils.loadAnimation(v.getContext(),
                        android.R.anim.fade_out);
                v.startAnimation(anim);
                v.setVisibility(GONE);
            }
        }
    }

    public static class PageIndicator extends LinearLayout implements OnPageChangeListener {

        /**
         * Index of the highlighted dot, or -1 when none is; setSize resets it.
         */
        private int mLastPageIndex = -1;

        public PageIndicator(Context context) {
            super(context);
        }

        public PageIndicator(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only the previous dot is reverted before the new one is enlarged: selecting page 2
            // after page 0 shrinks dot 0, enlarges dot 2 and stores 2.
            if (mLastPageIndex >= 0) {
                ((ImageView) getChildAt(mLastPageIndex)).setImageResource(R.drawable.omni_indicator_white_small_shadow);
            }
            ((ImageView) getChildAt(position)).setImageResource(R.drawable.omni_indicator_white_large_shadow);
            mLastPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Replaces every child with one small dot per page; a count of 0 leaves the row empty.
         */
        public void setSize(int pageCount) {
            removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                ImageView v = new ImageView(getContext());
                v.setImageResource(R.drawable.omni_indicator_white_small_shadow);
                addView(v);
            }
            mLastPageIndex = -1;
        }
    }

    private static class MasterListener implements OnPageChangeListener {

        /**
         * A HashSet ignores a listener added twice and calls listeners in no fixed order; every
         * access locks the set.
         */
        private final Set<OnPageChangeListener> mListeners = new HashSet<>();

        public void addListener(OnPageChangeListener listener) {
            synchronized (mListeners) {
                mListeners.add(listener);
            }
        }

        public void removeListener(OnPageChangeListener listener) {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            synchronized (mListeners) {
                for (OnPageChangeListener listener : mListeners) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            synchronized (mListeners) {
                for (OnPageChangeListener listener : mListeners) {
                    listener.onPageSelected(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            synchronized (mListeners) {
                for (OnPageChangeListener listener : mListeners) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        }
    }
}
