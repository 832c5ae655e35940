package com.motorola.loop.util;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.motorola.loop.plugininterface.R;

/**
 * Shows a Spinner, with a progress indicator until an adapter arrives. The view fields are only
 * valid between onViewCreated and onDestroyView.
 */
public class LoopSpinnerFragment extends Fragment {

    final private Handler mHandler = new Handler();

    /**
     * Posted by ensureSpinner so focus is requested after layout. onDestroyView removes it so it
     * never runs after mSpinner is cleared.
     */
    final private Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            mSpinner.focusableViewAvailable(mSpinner);
        }
    };

    SpinnerAdapter mAdapter;
    Spinner mSpinner;
    View mEmptyView;
    View mProgressContainer;
    View mSpinnerContainer;
    boolean mSpinnerShown;

    /**
     * Provide default implementation to return a simple layout,
     * with spinner defined.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    /**
     * Attach to spinner, once we have it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureSpinner();
    }

    /**
     * Detach from view, to cleanup.
     */
    @Override
    public void onDestroyView() {
        // Removes the callback before clearing the views. mAdapter is kept so a recreated view
        // rebinds it in ensureSpinner.
        mHandler.removeCallbacks(mRequestFocus);
        mSpinner = null;
        mSpinnerShown = false;
        mSpinnerContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    /**
     * Provide the adapter for the spinner.
     */
    public void setSpinnerAdapter(SpinnerAdapter adapter) {
        // The adapter can be set before the view exists. It is then stored and applied later by
        // ensureSpinner.
        boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mSpinner != null) {
            mSpinner.setAdapter(adapter);
            // Only the first adapter reveals the spinner. The change animates only while the view
            // is attached to a window.
            if (!mSpinnerShown && !hadAdapter) {
                // The list was hidden, and previously didn't have an
                // adapter.  It is now time to show it.
                setSpinnerShown(true, getView().getWindowToken() != null);
            }
        }
    }


    /**
     * Gets position which is selected in Spinner.
     *
     */
    public int getSelectedItemPosition() {
        // Throws IllegalStateException if called before the view is created.
        ensureSpinner();
        return mSpinner.getSelectedItemPosition();
    }

    /**
     * Control whether the spinner is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.
     */

    public void setSpinnerShownNoAnimation(boolean shown) {
        setSpinnerShown(shown, false);
    }

    /**
     * Shows or hides spinner and progress UI.
     */
    private void setSpinnerShown(boolean shown, boolean animate) {
        // Throws when the root view is itself a Spinner, because there is then no progress
        // container. Repeating the current state does nothing.
        ensureSpinner();
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (mSpinnerShown == shown) {
            return;
        }
        mSpinnerShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mSpinnerContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                mProgressContainer.clearAnimation();
                mSpinnerContainer.clearAnimation();
            }
            // The two containers always end with opposite visibility.
            mProgressContainer.setVisibility(View.GONE);
            mSpinnerContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mSpinnerContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mSpinnerContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mSpinnerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the spinner, its containers and the empty view in the
     * content view, once per created view.
     */
    private void ensureSpinner() {
        if (mSpinner != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }

        if (root instanceof Spinner) {
            mSpinner = (Spinner)root;
        } else {
            mEmptyView = root.findViewById(R.id.empty_container);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            mProgressContainer = root.findViewById(R.id.progress_container);
            mSpinnerContainer = root.findViewById(R.id.list_container);
            View rawListView = root.findViewById(R.id.list_content);
            if (!(rawListView instanceof Spinner)) {
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' "
                                + "that is not a Spinner class");
            }
            mSpinner = (Spinner)rawListView;
            if (mSpinner == null) {
                throw new RuntimeException(
                        "Your content must have a Spinner whose id attribute is "
                                + "'android.R.id.list'");
            }
            if (mEmptyView != null) {
                mSpinner.setEmptyView(mEmptyView);
            }
        }
        // Starting at true means the setSpinnerShown(false) call below is not skipped by the
        // same-state check.
        mSpinnerShown = true;
        if (mAdapter != null) {
            SpinnerAdapter adapter = mAdapter;
            // Clearing mAdapter first makes setSpinnerAdapter see no previous adapter, so it
            // reveals the spinner.
            mAdapter = null;
            setSpinnerAdapter(adapter);
        } else {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the progress indicator.
            if (mProgressContainer != null) {
                setSpinnerShown(false, false);
            }
        }
        mHandler.post(mRequestFocus);
    }
}
