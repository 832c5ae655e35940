/*
 * Abstract base for editor screens that let the user pick a complication for the left, right and
 * bottom (center) dial slots. Each slot has a spinner and a config image button. Spinner positions
 * are indexes into TouchTargetManager's list of installed complications, and view ids are
 * translated to DeviceWatchSettingPreference.DialLocation values. When a spinner selection
 * arrives, updateComplicationButton shows or hides the slot's config button and forwards the
 * choice to the subclass's updateDials. It also records the position per location.
 * setupComplications defers the subclass setup hooks through mHandler, so it must not be called
 * before onCreateView has created that handler.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.motorola.loop.Constants;
import com.motorola.loop.R;
import com.motorola.loop.touchTargets.TouchTargetManager;
import com.motorola.loop.touchTargets.TouchTargetPkgInfo;

import java.util.HashMap;
import java.util.List;

public abstract class ComplicationEditorFragment extends EditorFragment {

    /**
     * Last spinner position per dial slot. It is created lazily by the setter, so it is null until
     * the first selection is recorded.
     */
    protected HashMap<DeviceWatchSettingPreference.DialLocation, Integer> mComplicationLastPositionMap;

    protected CustomSpinner mComplicationsLeftButton;
    protected CustomSpinner mComplicationsCenterButton;
    protected CustomSpinner mComplicationsRightButton;

    protected ImageView mComplicationsLeftButtonConfig;
    protected ImageView mComplicationsCenterButtonConfig;
    protected ImageView mComplicationsRightButtonConfig;

    protected Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The returned manager is not kept. Later methods fetch it again through getInstance each
        // time they need the complication list.
        TouchTargetManager.getInstance(getActivity());
        // Handler used by setupComplications to post its delayed runnables. Calling
        // setupComplications before this line runs would hit a null handler.
        mHandler = new Handler();
        return v;
    }

    /**
     * Sets up the left, right and center complications after a short delay, waiting a
     * little longer if no installed complications are known yet.
     */
    protected void setupComplications(final View createdView,
                                      final DesignSet set,
                                      final Context context,
                                      final Drawable drawable) {

        // Runs the three subclass hooks in the order left, right, center. It does nothing if the
        // fragment has lost its activity by the time it fires.
        final Runnable setupRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    setupLeftComplication(createdView, set, context, drawable);
                    setupRightComplication(createdView, set, context, drawable);
                    setupCenterComplication(createdView, set, context, drawable);
                }
            }
        };
        // Fires about 500 ms after setupComplications. If the installed list is still empty, it
        // waits another 500 ms and then runs setup anyway, so setup happens at roughly 500 ms or
        // 1000 ms. In both cases it runs once per call.
        Runnable waitRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    List<TouchTargetPkgInfo> complist = TouchTargetManager.getInstance(context).getAllInstalledComplications();
                    if (complist.isEmpty()) {
                        mHandler.postDelayed(setupRunnable, 500);
                    } else {
                        mHandler.post(setupRunnable);
                    }
                }
            }
        };
        mHandler.postDelayed(waitRunnable, 500);
    }

    /**
     * v is the spinner whose id selects the slot, and item is an index into the installed
     * complication list. That index must be in range, because the lookup happens before the id is
     * checked.
     */
    protected void updateComplicationButton(View v, int item) {
        Constants.Complication complication = getComplicationForPosition(item);
        int id = v.getId();
        ImageView configButton = null;
        if (id == R.id.dials_left) {
            configButton = mComplicationsLeftButtonConfig;
        } else if (id == R.id.dials_right) {
            configButton = mComplicationsRightButtonConfig;
        } else if (id == R.id.dials_bottom) {
            configButton = mComplicationsCenterButtonConfig;
        }
        if (configButton != null) {
            // The config button is shown only for WEATHER and WORLD_TIME. Its tag stores the
            // chosen complication's ordinal.
            int visibility = complication == Constants.Complication.WEATHER ||
                    complication == Constants.Complication.WORLD_TIME ? View.VISIBLE : View.GONE;
            configButton.setTag(complication.ordinal());
            configButton.setVisibility(visibility);
        }

        DeviceWatchSettingPreference.DialLocation docket = null;
        if (id == R.id.dials_left) {
            docket = DeviceWatchSettingPreference.DialLocation.LEFT;
        } else if (id == R.id.dials_right) {
            docket = DeviceWatchSettingPreference.DialLocation.RIGHT;
        } else if (id == R.id.dials_bottom) {
            docket = DeviceWatchSettingPreference.DialLocation.CENTER;
        }
        if (docket != null) {
            String config = null;
            // Default settings are sent with the two configurable complications. Every other
            // complication passes a null config to updateDials.
            switch (complication) {
                case WEATHER:
                    config = "Fahrenheit";   //set to default
                    break;
                case WORLD_TIME:
                    config = "SF";
                    break;
                default:
                    break;
            }
            // The subclass is updated first, then the position is remembered for
            // getLastSelectedPositionForViewId.
            updateDials(docket, item, config);
            setLastSelectedPositionForViewId(id, item);
        }
    }

    /**
     * Returns null when the id is not one of the three spinners, or when no position has been
     * stored yet.
     */
    protected Integer getLastSelectedPositionForViewId(int viewId) {
        Integer lastSelectedPosition = null;
        DeviceWatchSettingPreference.DialLocation location = getDialLocationFromResId(viewId);
        if (location != null && mComplicationLastPositionMap != null) {
            lastSelectedPosition = mComplicationLastPositionMap.get(location);
        }
        return lastSelectedPosition;
    }

    protected void setLastSelectedPositionForViewId(int viewId, int position) {
        DeviceWatchSettingPreference.DialLocation location = getDialLocationFromResId(viewId);
        if (location != null) {
            if (mComplicationLastPositionMap == null) {
                mComplicationLastPositionMap = new HashMap<>();
            }
            mComplicationLastPositionMap.put(location, position);
        }
    }

    protected DeviceWatchSettingPreference.DialLocation getDialLocationFromResId(int viewId) {
        if (viewId == R.id.dials_left) {
            return DeviceWatchSettingPreference.DialLocation.LEFT;
        } else if (viewId == R.id.dials_right) {
            return DeviceWatchSettingPreference.DialLocation.RIGHT;
        } else if (viewId == R.id.dials_bottom) {
            return DeviceWatchSettingPreference.DialLocation.CENTER;
        }
        return null;
    }

    protected View getConfigViewForSpinnerViewId(int viewId) {
        if (viewId == R.id.dials_left) {
            return mComplicationsLeftButtonConfig;
        } else if (viewId == R.id.dials_right) {
            return mComplicationsRightButtonConfig;
        } else if (viewId == R.id.dials_bottom) {
            return mComplicationsCenterButtonConfig;
        }
        return null;
    }

    /**
     * Takes a config button id, the reverse direction of getConfigViewForSpinnerViewId. It returns
     * null for any other id.
     */
    protected Spinner getSpinnerViewForConfigViewId(int viewId) {
        if (viewId == R.id.dials_left_config) {
            return mComplicationsLeftButton;
        } else if (viewId == R.id.dials_right_config) {
            return mComplicationsRightButton;
        } else if (viewId == R.id.dials_bottom_config) {
            return mComplicationsCenterButton;
        }
        return null;
    }

    /**
     * Indexes straight into the installed list, so the fragment must be attached and the position
     * valid. An entry whose compType is null is reported as NONE.
     */
    protected Constants.Complication getComplicationForPosition(int position) {
        List<TouchTargetPkgInfo> complist = TouchTargetManager.getInstance(
                getActivity().getApplicationContext()).getAllInstalledComplications();
        Constants.Complication complication = complist.get(position).compType;
        if (complication == null) {
            complication = Constants.Complication.NONE;
        }
        return complication;
    }

    /**
     * Linear search that returns the first matching index. With the list [NONE, WEATHER,
     * WORLD_TIME], WORLD_TIME gives 2. A null or absent complication gives 0, the first entry.
     */
    protected int getPositionForComplication(Constants.Complication complication) {
        int selectedComplication = 0;
        if (complication != null) {
            List<TouchTargetPkgInfo> complist = TouchTargetManager.getInstance(getActivity().getApplicationContext()).getAllInstalledComplications();
            for (int i = 0; i < complist.size(); i++) {
                TouchTargetPkgInfo info = complist.get(i);
                if (info.compType == complication) {
                    selectedComplication = i;
                    break;
                }
            }
        }
        return selectedComplication;
    }

    /**
     * Subclass hooks, invoked together by the runnable posted in setupComplications.
     */
    protected abstract void setupLeftComplication(View root, DesignSet set, Context context, Drawable previewDrawable);
    protected abstract void setupRightComplication(View root, DesignSet set, Context context, Drawable previewDrawable);
    protected abstract void setupCenterComplication(View root, DesignSet set, Context context, Drawable previewDrawable);
    /**
     * Receives the slot, the list position, and the default config string, which is null except
     * for weather and world time.
     */
    protected abstract void updateDials(DeviceWatchSettingPreference.DialLocation location, int position, String config);

}
