/*
 * Robolectric tests of how MainActivity picks its pages from the launching intent. A launcher
 * start gets the three-page ScreensAdapter carousel. The heart target gets HeartIntroAdapter on a
 * first open and HeartAdapter when later launched through the heart alias. The voice fitness
 * intent resolves to the voice alias. Each test also checks launch counters in the omni_analytics
 * preferences. The heart test also checks that posted notifications are cleared.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.motorola.loop.Screen;
import com.motorola.omni.analytics.OmniCheckinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Jobs 1 and 2: the carousel from the launcher, and the focused views from their launcher entries
 * and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context mContext;
    private Database mDb;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mDb = OmniTestSupport.watch(mContext);
    }

    /**
     * Builds the activity from the given intent and runs setup, taking it through creation to a
     * resumed, visible state.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static List<String> texts(MainActivity activity) {
        return Screen.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void carouselShowsTodayWeekAndMonthAndATapTurnsThePage() throws Exception {
        // One row today with 4,321 steps, and one row eight days back with 1,000 steps.
        OmniTestSupport.stepsRow(mDb, System.currentTimeMillis(), 4321, 12, 1);
        OmniTestSupport.stepsRow(mDb, System.currentTimeMillis() - 8 * Utils.DAY_IN_MILLIS, 1000, 0, 1);

        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(mContext, MainActivity.class)));
        PagedViewPager pager = (PagedViewPager) activity.findViewById(com.motorola.targetnotif.R.id.pager);
        assertTrue(pager.getAdapter() instanceof ScreensAdapter);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(OmniTestSupport.settle(() -> texts(activity).contains("4,321")));
        assertTrue(texts(activity).contains("steps"));

        ((ScreensAdapter) pager.getAdapter()).handleClick(0);
        // Tapping page 0 switches its figure from steps to calories. By this point the launcher
        // start has been counted once under lnch_cards_cnt.
        assertTrue(OmniTestSupport.settle(() -> texts(activity).contains("216")));
        assertTrue(texts(activity).contains("calories"));
        assertEquals(1, mContext.getSharedPreferences("omni_analytics", 0).getInt("lnch_cards_cnt", 0));

        // The third page: the week's average of days with steps, then the month's of weeks.
        pager.setCurrentItem(2);
        // The week figure is 4,321, since today is the only day with steps.
        assertTrue(OmniTestSupport.settle(() -> texts(activity).contains("4,321")));
        ((ScreensAdapter) pager.getAdapter()).handleClick(2);
        // After the tap, the month figure averages two weeks with steps: (4,321 + 1,000) / 2 =
        // 2,660.5, shown as 2,660.
        assertTrue(OmniTestSupport.settle(() -> texts(activity).contains("2,660")));
    }

    @Test
    public void heartNotificationOpensTheTutorialOnceThenTheHeartPagesAndClearsItsNotifications()
            throws Exception {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(mContext).setSmallIcon(android.R.drawable.star_on).build();
        // Two notifications, ids 101 and 18, are posted. Opening the heart target must clear both,
        // leaving the shadow manager empty.
        nm.notify(101, n);
        nm.notify(18, n);

        // This test does not mark the heart tutorial as seen, so the first open shows the intro
        // adapter.
        MainActivity first = launch(new Intent(MainActivity.TARGET_HEART_RATE));
        PagedViewPager pager = (PagedViewPager) first.findViewById(com.motorola.targetnotif.R.id.pager);
        assertTrue(pager.getAdapter() instanceof HeartIntroAdapter);
        assertTrue(OmniTestSupport.settle(() -> shadowOf(nm).size() == 0));
        // A notification launch sets the app-launched flag and counts once under lnch_notif_cnt.
        assertTrue(OmniCheckinManager.getCheckInBoolPrefValue(mContext, "omni_app_launched", false));
        assertEquals(1, mContext.getSharedPreferences("omni_analytics", 0).getInt("lnch_notif_cnt", 0));

        // The launcher entry of the heart view, second visit.
        MainActivity second = launch(new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(mContext.getPackageName(), "com.motorola.omni.HeartRateActivity")));
        // The second launch goes through the heart alias component and, after the first visit,
        // gets the heart pages instead of the intro.
        pager = (PagedViewPager) second.findViewById(com.motorola.targetnotif.R.id.pager);
        assertTrue(pager.getAdapter() instanceof HeartAdapter);
    }

    /** "Show my heart rate": the voice intent resolves to the heart view's alias. */
    @Test
    public void voiceIntentOpensTheHeartView() throws Exception {
        Intent voice = new Intent("vnd.google.fitness.VIEW")
                .setType("vnd.google.fitness.data_type/com.google.heart_rate.bpm");
        // Resolution runs against the manifest. The matching activity name must be the voice alias
        // constant.
        ResolveInfo info = mContext.getPackageManager().resolveActivity(voice, 0);
        assertEquals(MainActivity.TARGET_HEART_RATE_VOICE_LAUNCH, info.activityInfo.name);

        // Launching with the resolved alias as an explicit component matches what the system would
        // start. The tutorial is unseen here, so the intro is shown, and the voice launch counter
        // records one.
        MainActivity activity = launch(voice.setComponent(
                new ComponentName(mContext.getPackageName(), info.activityInfo.name)));
        PagedViewPager pager = (PagedViewPager) activity.findViewById(com.motorola.targetnotif.R.id.pager);
        assertTrue(pager.getAdapter() instanceof HeartIntroAdapter);
        assertEquals(1, mContext.getSharedPreferences("omni_analytics", 0).getInt("lnch_voice_cnt", 0));
    }
}
