/*
 * Entry activity that picks which set of pager screens to show from the launching intent, then
 * clears the matching notifications. initUi looks the intent action up in ADAPTER_MAP. If it is
 * absent, it counts a voice or card launch and retries with the component's short class name,
 * falling back to FULL_ADAPTER. setView builds the matching pager adapter, showing an intro
 * adapter the first time for heart and health. It also wires the page indicator and the
 * page-change listener, and tap handling only on the main screen. Resume and pause broadcast on-
 * and off-screen actions locally, and every pause finishes the activity.
 */
package com.motorola.omni;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import com.motorola.omni.analytics.OmniCheckinManager;
import com.motorola.targetnotif.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the entry point for Omni.  All Activities come through here.
 */
public class MainActivity extends Activity implements View.OnTouchListener {
    /**
     * Compared case-insensitively with the intent's type to recognise a voice launch.
     */
    private static final String VOICE_ACTION_MIME_TYPE = "vnd.google.fitness.data_type/com.google.heart_rate.bpm";

    /**
     * Adapter codes shared by setView and clearNotifications.
     */
    public static final int FULL_ADAPTER = 0;
    public static final int HEART_ADAPTER = 1;
    public static final int TODAY_ADAPTER = 2;
    public static final int WEEKLY_ADAPTER = 3; // not allow entry to that one from a notification
    public static final int MONTHLY_ADAPTER = 4; // not allow entry to that one from a notification
    public static final int HEALTH_ADAPTER = 5;

    /**
     * Prefixing with the class name makes the broadcast actions specific to this activity.
     */
    private static final String PREFIX = MainActivity.class.getName();
    public static final String ACTION_APP_ON_SCREEN = PREFIX + ".APP_ON_SCREEN";
    public static final String ACTION_APP_OFF_SCREEN = PREFIX + ".APP_OFF_SCREEN";

    /**
     * These targets are keys of ADAPTER_MAP, matched first against the intent action and then
     * against the component's short class name.
     */
    public static final String TARGET_HEART_RATE = "com.motorola.omni.HeartRateActivity";
    public static final String TARGET_HEART_RATE_VOICE_LAUNCH = "com.motorola.omni.HeartRateActivityVoice";
    public static final String TARGET_STEPS = "com.motorola.omni.StepsActivity";
    public static final String TARGET_HEALTH = "com.motorola.omni.HealthActivity";

    public static final String TARGET_HEALTH_WEEK_ACHIEVED = "com.motorola.omni.HealthActivityWeek";
    public static final String TARGET_HEALTH_DAY_ACHIEVED = "com.motorola.omni.HealthActivityDay";
    public static final String TARGET_HEALTH_LATE_WEEK = "com.motorola.omni.HealthActivityLateWeek";
    public static final String TARGET_HEALTH_MID_WEEK = "com.motorola.omni.HealthActivityMidWeek";


    /**
     * No key maps to WEEKLY_ADAPTER or MONTHLY_ADAPTER, so intent lookups can only yield the other
     * codes.
     */
    private static final Map<String, Integer> ADAPTER_MAP = new HashMap<>();

    static {
        ADAPTER_MAP.put(TARGET_STEPS, TODAY_ADAPTER);
        ADAPTER_MAP.put(TARGET_HEART_RATE, HEART_ADAPTER);
        ADAPTER_MAP.put(TARGET_HEART_RATE_VOICE_LAUNCH, HEART_ADAPTER);
        ADAPTER_MAP.put(TARGET_HEALTH, HEALTH_ADAPTER);

        ADAPTER_MAP.put(TARGET_HEALTH_WEEK_ACHIEVED, HEALTH_ADAPTER);
        ADAPTER_MAP.put(TARGET_HEALTH_DAY_ACHIEVED, HEALTH_ADAPTER);
        ADAPTER_MAP.put(TARGET_HEALTH_LATE_WEEK, HEALTH_ADAPTER);
        ADAPTER_MAP.put(TARGET_HEALTH_MID_WEEK, HEALTH_ADAPTER);
    }

    private GestureDetector mGestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView; the platform throws if
        // content already exists.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.white));

        setContentView(R.layout.omni_main);

        initUi();
    }

    private void initUi() {
        int adapter;

        Intent intent = getIntent();
        // A null action simply misses the map, leading to the class-name lookup.
        Integer value = ADAPTER_MAP.get(intent.getAction());
        if (value == null) {
            // a voice launch is recognised by its MIME type
            if (VOICE_ACTION_MIME_TYPE.equalsIgnoreCase(intent.getType())) {
                OmniCheckinManager.updatePrefCount(this, "lnch_voice_cnt", 1);
            }
            // otherwise treat as a carousel entry
            else {
                OmniCheckinManager.updatePrefCount(this, "lnch_cards_cnt", 1);
            }
            // look for the short class name of the launched component
            value = ADAPTER_MAP.get(intent.getComponent().getShortClassName());
        }
        // otherwise this is a notification item entry, just log it and launch
        else {
            OmniCheckinManager.updatePrefCount(this, "lnch_notif_cnt", 1);
        }

        if (value != null) {
            adapter = value;
        } else {
            adapter = FULL_ADAPTER;
        }
        // The adapter code drives both the screens shown and the notifications cleared.
        setView(adapter);

        clearNotifications(adapter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector is set in setView, and this listener is attached only for the main screen.
        return mGestureDetector.onTouchEvent(event);
    }

    private class MyOnPageChangeListener2 implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positinOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // pageNowInView is called on the fragment getItem returns for the new position, when
            // that fragment implements PageInViewNotifier.
            Fragment fragment = fAdapter.getItem(position);
            if (fragment instanceof PageInViewNotifier) {
                ((PageInViewNotifier)fragment).pageNowInView();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    private FragmentStatePagerAdapter fAdapter = null;

    private void setView(int adapterType) {
        boolean isMainScreen = false;

        switch (adapterType) {
            // The default label shares the FULL_ADAPTER branch, so any unknown code shows the full
            // screen set.
            default:
            case FULL_ADAPTER:
                isMainScreen = true;
                fAdapter = new ScreensAdapter(getFragmentManager());
                break;
            case HEART_ADAPTER:
                // The tutorial flags are set as soon as the intro adapter is built, so the intro
                // appears only on the first heart launch.
                if (!TutorialUtils.hasScreenBeenSeen(getApplicationContext(), "heart_tutorial_seen")) {
                    fAdapter = new HeartIntroAdapter(getFragmentManager());
                    TutorialUtils.setScreenSeenStatus(getApplicationContext(), "heart_tutorial_seen", true);
                    TutorialUtils.setScreenSeenStatus(getApplicationContext(), "hr_intro_seen", true);
                } else {
                    fAdapter = new HeartAdapter(getFragmentManager());
                }
                break;
            case TODAY_ADAPTER:
                fAdapter = new TodayAdapter(getFragmentManager());
                break;
            case WEEKLY_ADAPTER:
                fAdapter = new WeeklyAdapter(getFragmentManager());
                break;
            case MONTHLY_ADAPTER:
                fAdapter = new MonthlyAdapter(getFragmentManager());
                break;
            case HEALTH_ADAPTER:
                // Have the user seen the health tutorial yet?
                if (!TutorialUtils.hasScreenBeenSeen(getApplicationContext(), "health_tutorial_seen")) {
                    // NO
                    fAdapter = new HealthIntroAdapter(getFragmentManager());
                    TutorialUtils.setScreenSeenStatus(getApplicationContext(), "health_tutorial_seen", true);
                    TutorialUtils.setScreenSeenStatus(getApplicationContext(), "health_intro_seen", true);
                } else {
                    // YES
                    fAdapter = new HealthAdapter(getFragmentManager());
                }
                break;
        }

        PagedViewPager viewPager = (PagedViewPager) findViewById(R.id.pager);
        PagedViewPager.PageIndicator pageIndicator = (PagedViewPager.PageIndicator) findViewById(R.id.page_indicator);
        viewPager.setPageIndicator(pageIndicator);

        // A detector is made for every adapter, but taps reach it only on the main screen.
        // GestureListener casts the adapter to ScreensAdapter, which holds only there.
        mGestureDetector = new GestureDetector(this, new GestureListener(viewPager));

        viewPager.setAdapter(fAdapter);
        viewPager.setBackgroundResource(R.drawable.omni_bg);
        if (isMainScreen) {
            viewPager.setOnTouchListener(this);
        }
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener2());
    }

    private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private WeakReference<ViewPager> mViewRef = null;

        private GestureListener(ViewPager view) {
            mViewRef = new WeakReference<>(view);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean retVal = false;

            // The pager is held weakly, so a tap arriving after it is collected does nothing and
            // returns false.
            ViewPager view = mViewRef.get();
            if (null != view) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));

                ScreensAdapter adapter = (ScreensAdapter)view.getAdapter();
                adapter.handleClick(view.getCurrentItem());
                // Returning true consumes the tap after the click has been handled.
                retVal = true;
            }

            return retVal;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(ACTION_APP_ON_SCREEN);
        // The local broadcast reaches only receivers within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    @Override
    protected void onPause() {
        Intent intent = new Intent(ACTION_APP_OFF_SCREEN);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onPause();
        // Finishing on every pause means each launch creates the activity anew and runs initUi for
        // its intent.
        finish();
    }

    private void clearNotifications(int adapterType) {
        // -1 means nothing to clear; FULL_ADAPTER takes the default case and leaves it so.
        int notificationId = -1;
        switch (adapterType) {
            case HEALTH_ADAPTER:
                notificationId = 100;
                break;
            case HEART_ADAPTER:
                notificationId = 101;
                break;
            case TODAY_ADAPTER:
            case WEEKLY_ADAPTER:
            case MONTHLY_ADAPTER:
                notificationId = 102;
                break;
            default:
                break;
        }
        if (-1 != notificationId) {
            // The clearing runs on the serial executor with the activity as Context and the boxed
            // id as arguments.
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... args) {
                    Context context = (Context) args[0];
                    int notificationToClear = (Integer) args[1];

                    // clear the teaser notification
                    NotificationUtils.clearNotification(context, notificationToClear);

                    // clear this notification's shade notification
                    switch (notificationToClear) {
                        case 100:
                            NotificationUtils.clearNotification(context, 19);
                            break;
                        case 101:
                            NotificationUtils.clearNotification(context, 18);
                            break;
                        default:
                            break;
                    }

                    // record that the app has been launched
                    if (!OmniCheckinManager.getCheckInBoolPrefValue(context, "omni_app_launched", false)) {
                        OmniCheckinManager.setPrefValue(context, "omni_app_launched", true);
                    }

                    return null;
                }
            }.executeOnExecutor(Utils.SERIAL_EXECUTOR, this, notificationId);
        }
    }
}
