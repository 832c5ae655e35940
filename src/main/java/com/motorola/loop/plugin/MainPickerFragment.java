/*
 * Shows the stored watch face's display name and description, plus a button that hands control to
 * the hosting activity to open the editor. The host must implement IWatchFaceSettingListener:
 * onAttach stores it as the callback and onDetach clears it. The selection is read from
 * DeviceWatchSettingPreference in onCreateView and again in onResume. setOnWatchFaceChanged
 * refreshes the views only while the fragment is resumed. Two static helpers map a watch face key
 * to a localized name, empty when unknown, and to its detail text.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.loop.R;

public class MainPickerFragment extends Fragment{
    /**
     * Assigned in onCreateView and written later by onResume and setOnWatchFaceChanged.
     */
    private TextView mFragmentTitle;
    private TextView mFragmentDetail;

    /**
     * Holds the host activity from onAttach until onDetach; it is null outside that span.
     */
    private IWatchFaceSettingListener mWatchSettingCallback;
    private Button mCustomizeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_main_picker, container, false);
        mFragmentTitle = (TextView) mainView.findViewById(R.id.fragment_title);
        mFragmentDetail = (TextView) mainView.findViewById(R.id.fragment_detail);
        // Lets long detail text scroll inside the TextView, which is why every text change first
        // scrolls back to the top.
        mFragmentDetail.setMovementMethod(new ScrollingMovementMethod());

        Context applicationContext = getActivity().getApplicationContext();

        String selected_watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(applicationContext);
        // The fragment is not yet resumed here, so this call only logs; onResume fills the title
        // and detail.
        setOnWatchFaceChanged(selected_watchface);

        mCustomizeButton = (Button) mainView.findViewById(R.id.main_customize_button);
        mCustomizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns off this fragment's options menu before the host switches to the editor.
                setHasOptionsMenu(false);
                Context c = getActivity().getApplicationContext();
                DeviceWatchSettingPreference.loadSelectedWatchFace(c);
                // The host activity performs the switch to the editor fragment.
                mWatchSettingCallback.startEditorFragment();
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context applicationContext = getActivity().getApplicationContext();
        Resources res = this.getResources();
        String selected_watchface = DeviceWatchSettingPreference.loadSelectedWatchFace(applicationContext);

        // A key with no matching string resource gives an empty name, so the title falls back to
        // the raw key.
        final String watchFaceName = getResourceName(res, selected_watchface);
        mFragmentTitle.setText(watchFaceName.isEmpty() ? selected_watchface : watchFaceName);
        // Resets the scroll so the new detail starts at its top instead of at the previous offset.
        mFragmentDetail.scrollTo(0, 0);
        mFragmentDetail.setText(getResourceDetail(res, selected_watchface));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with a message naming the activity.
            mWatchSettingCallback = (IWatchFaceSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IWatchFaceSettingListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mWatchSettingCallback = null;
    }

    /**
     * callback when watchface has been changed
     */
    public void setOnWatchFaceChanged(String watch_face){
        Log.d("Loop","setOnWatchFaceChanged..wf:"+watch_face);
        Resources res = this.getResources();
        // Skipped before resume; onResume reads the stored selection itself, so nothing is lost.
        if (isResumed()) {
            // A default watch face sets the title straight from its resource name, with no
            // fallback to the key.
            if (DeviceWatchSettingPreference.isDefaultWatchFace(watch_face)) {
                mFragmentTitle.setText(getResourceName(res, watch_face));
                mFragmentDetail.scrollTo(0, 0);
                mFragmentDetail.setText(getResourceDetail(res, watch_face));
            } else {
                final String watchFaceName = getResourceName(res, watch_face);
                if (watchFaceName.isEmpty()) {
                    mFragmentTitle.setText(watch_face);
                } else {
                    mFragmentTitle.setText(watchFaceName);
                }
                mFragmentDetail.scrollTo(0, 0);
                mFragmentDetail.setText(getResourceDetail(res, watch_face));
            }
        }
    }

    public static String getResourceName(Resources res, String watchFaceName) {
        // An id of 0 means no string resource matched the key.
        int id = com.motorola.loop.utils.Resources.getWatchFaceStringResIdFromText(watchFaceName);
        if (id == 0) {
            // unknown/custom watch face
            return "";
        } else {
            return res.getString(id);
        }
    }

    public static String getResourceDetail(Resources res, String watch_face) {
        String detail;
        // Each comparison is exact and case-sensitive, and some keys map to differently named
        // strings; for example, "chrono" uses the world clock text and "dials3" uses the dials
        // text.
        if (watch_face.contentEquals("minimal")) {
            detail = res.getString(R.string.detail_text_minimal);
        } else if (watch_face.contentEquals("chrono")) {
            detail = res.getString(R.string.detail_text_world_clock);
        } else if (watch_face.contentEquals("classic")) {
            detail = res.getString(R.string.detail_text_classic);
        } else if (watch_face.contentEquals("revolve")) {
            detail = res.getString(R.string.detail_text_revolve);
        } else if (watch_face.contentEquals("digital")) {
            detail = res.getString(R.string.detail_text_digital);
        } else if (watch_face.contentEquals("retro")) {
            detail = res.getString(R.string.detail_text_retro);
        } else if (watch_face.contentEquals("pascual")) {
            detail = res.getString(R.string.detail_text_pascual);
        } else if (watch_face.contentEquals("roman")) {
            detail = res.getString(R.string.detail_text_roman);
        } else if (watch_face.contentEquals("dials2")) {
            detail = res.getString(R.string.detail_text_world_clock2);
        } else if (watch_face.contentEquals("blossoms")) {
            detail = res.getString(R.string.detail_text_blossoms);
        } else if (watch_face.contentEquals("custom")) {
            detail = res.getString(R.string.detail_text_custom);
        } else if (watch_face.contentEquals("dials3")) {
            detail = res.getString(R.string.detail_text_dials);
        } else if (watch_face.contentEquals("dials4")) {
            detail = res.getString(R.string.detail_text_dials2);
        } else if (watch_face.contentEquals("minimal3")) {
            detail = res.getString(R.string.detail_text_minimal3);
        } else if (watch_face.contentEquals("minimal2")) {
            detail = res.getString(R.string.detail_text_minimal2);
        } else if (watch_face.contentEquals("sport")) {
            detail = res.getString(R.string.detail_text_sport);
        }  else {
            // A key not listed above, such as "foo", gets the text "no detail for foo" instead of
            // an exception.
            detail = "no detail for " + watch_face;
        }

        return detail;
    }
}
