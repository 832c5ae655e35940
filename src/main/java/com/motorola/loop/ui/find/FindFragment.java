/*
 * Hosts a listening screen: a progress bar inside a frame with an overlaid cancel image, plus a
 * prompt line, all driven from outside through setProgress, setPrompt and setProgressLayout.
 * Tapping the progress bar finishes the hosting activity. Mode 9 in setPrompt shows the static
 * cancel icon and adds a touch listener that swaps between pressed and normal images.
 * onDestroyView sets mIsDestroying, so setPrompt and setProgress return early until onCreateView
 * clears it. setProgressLayout has no such guard.
 */
package com.motorola.loop.ui.find;

import android.animation.TimeAnimator;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.targetnotif.R;

/**
 * Shows listening progress and a cancel prompt. The public setters do nothing from onDestroyView
 * until the view is created again.
 */
public class FindFragment extends Fragment {

    private boolean mIsDestroying = false;
    private boolean mIsNotification = false;
    private View mContentView;
    private ProgressBar mProgress;
    private TextView mPromptCancelTextView;
    private FrameLayout mProgressFrame;
    private ImageView mProgressCancel;
    private TimeAnimator mAnim;

    /**
     * Gives press feedback on the cancel image while a finger is on the progress bar. mRect is
     * built on ACTION_DOWN in the view's own coordinates, which match event.getX and getY. A later
     * ACTION_MOVE outside the bar, or an ACTION_UP, restores the normal image.
     */
    private final View.OnTouchListener mCancelTouchListener = new View.OnTouchListener() {
        private Rect mRect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mProgressCancel.setImageResource(R.drawable.ic_vc_cancel_pressed);
                mRect = new Rect(0, 0, v.getWidth(), v.getHeight());
            } else if (event.getAction() == MotionEvent.ACTION_UP || ((event.getAction() ==
                    MotionEvent.ACTION_MOVE) && !mRect.contains((int) event.getX(),
                    (int) event.getY()))) {
                mProgressCancel.setImageResource(R.drawable.ic_vc_cancel);
            }

            // Returning false leaves the event unconsumed, so the progress bar's own click
            // handling still runs and a completed tap finishes the activity.
            return false;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to landscape reapplies the margin, reusing the last flag passed to
        // setProgressLayout; other orientations keep the margin already set.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setProgressLayout(mIsNotification);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mIsDestroying = false;

        mContentView = inflater.inflate(R.layout.fragment_find_view, null);
        mPromptCancelTextView = (TextView)mContentView.findViewById(R.id.speak_cancel_action_prompt);
        mPromptCancelTextView.setMovementMethod(new LinkTouchMovementMethod());

        mProgressFrame = (FrameLayout)mContentView.findViewById(R.id.progress_frame);
        mProgressCancel = (ImageView)mContentView.findViewById(R.id.progress_cancel);
        mProgress = (ProgressBar)mContentView.findViewById(R.id.progress);
        // A scale of 100 matches the 0-100 range that setProgress expects.
        mProgress.setMax(100);
        mProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Drops TYPE_VIEW_SELECTED events from the progress bar and passes every other event type
        // to the default handling.
        mProgress.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType != AccessibilityEvent.TYPE_VIEW_SELECTED) {
                    super.sendAccessibilityEvent(host, eventType);
                }
            }
       });

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        CheckinManager.getInstance(getActivity()).logScreenView(FindFragment.class.getSimpleName());
    }

    /**
     * Change prompt text view.
     */
    public void setPrompt(int mode) {
        // Returns early for calls that arrive after onDestroyView, when mPromptCancelTextView has
        // been set to null; modes other than 9 leave the prompt unchanged.
        if (mIsDestroying) {
            return;
        }

        // mode 9: listening can be cancelled by touch
        if (mode == 9) {
            mPromptCancelTextView.setText(R.string.cancel_to_touch);
            setCancelIcon();
        }
    }

    private void setCancelIcon() {
        // Any running animator is cancelled first, so nothing animated keeps running once the
        // static cancel icon is shown.
        if (null != mAnim && mAnim.isRunning()) {
            mAnim.cancel();
        }
        mProgressFrame.setVisibility(View.VISIBLE);
        mProgressCancel.setImageResource(R.drawable.ic_vc_cancel);
        // The touch listener is installed only here, so press feedback appears only after mode 9
        // has been set.
        mProgress.setOnTouchListener(mCancelTouchListener);
    }

    /**
     * Set progress value (0-100)
     */
    public void setProgress(int progressed) {
        if (mIsDestroying) {
            return;
        }
        mProgress.setProgress(progressed);
    }

    public void setProgressLayout(boolean isNotification) {
        // The cast requires the frame's parent to be a LinearLayout; any other parent type throws
        // ClassCastException here.
        LinearLayout.LayoutParams progressFrameParams = (LinearLayout.LayoutParams)mProgressFrame.getLayoutParams();
        int top = getResources().getDimensionPixelSize(R.dimen.topmargin_cancel_button);
        int topMargin = getResources().getDimensionPixelSize(R.dimen.topmargin_normal_cancel_button);
        // A notification uses the topmargin_cancel_button dimension, otherwise
        // topmargin_normal_cancel_button. The params are then set again so the new margin takes
        // effect in layout.
        progressFrameParams.topMargin =  !isNotification ? topMargin : top;
        mProgressFrame.setLayoutParams(progressFrameParams);
        // Remembered so onConfigurationChanged can reapply the same choice after a rotation to
        // landscape.
        mIsNotification = isNotification;
    }

    @Override
    public void onDestroyView() {
        // Set before anything is released, so setter calls from here on return early.
        mIsDestroying = true;

        if (mAnim != null) {
            // Listeners are removed before cancel, so cancelling here does not call back into any
            // of them during teardown.
            mAnim.removeAllListeners();
            if (mAnim.isRunning()) {
                mAnim.cancel();
            }
            mAnim = null;
        }

        mPromptCancelTextView = null;
        mContentView = null;
        super.onDestroyView();
    }
}
