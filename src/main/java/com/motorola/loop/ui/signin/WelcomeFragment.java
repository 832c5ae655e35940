/*
 * Shows the first-run welcome screen and switches its text for a returning user. The get-started
 * button stores WelcomeCfg as true and passes the button's center to the host activity, which must
 * implement WelcomeListener.
 */
package com.motorola.loop.ui.signin;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.util.EulaHelper;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.targetnotif.R;

public class WelcomeFragment extends Fragment {
    public static final String TAG = "LoopUI." + WelcomeFragment.class.getSimpleName();

    public interface WelcomeListener {
        void onWelcomeDone(int x, int y);
    }

    private WelcomeListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement WelcomeListener.
        mListener = (WelcomeListener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, null);
        ((LauncherActivity)getActivity()).hideActionBar();
        View buttonGetStarted = v.findViewById(R.id.button_get_started);
        buttonGetStarted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoopPreference.get().setupCfg(getActivity(), "WelcomeCfg", true);
                // The center comes from left, right, top and bottom, which are relative to the
                // button's parent, not the screen; e.g. left 100 and right 300 give x 200.
                int x = (v.getLeft() + v.getRight())/2;
                int y = (v.getTop() + v.getBottom())/2;
                mListener.onWelcomeDone(x, y);
            }
        });
        // Elevation exists only from API 21; older versions keep the button as laid out.
        if (Build.VERSION.SDK_INT >= 21) {
            buttonGetStarted.setElevation(getResources().getDimension(R.dimen.elevation_3));
        }
        TextView textTitle = (TextView) v.findViewById(R.id.text_title);
        TextView textDescription = (TextView) v.findViewById(R.id.text_details);
        // When EulaHelper's migration flag is set, the layout's default title and details are
        // replaced with welcome-back text.
        boolean returningUser = EulaHelper.getChromeMigrateFlag(getActivity());
        if(returningUser) {
            Log.d(TAG, "return user");
            textTitle.setText(R.string.text_welcome_back_title);
            textDescription.setText(R.string.text_welcome_back_details);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to this screen counts as another view.
        CheckinManager.getInstance(getActivity()).logScreenView(WelcomeFragment.class.getSimpleName());
    }
}
