/*
 * Drives the watch's face customisation screens through Robolectric. clickRow lays a settings list
 * out at a fixed size and clicks one row. Each test follows the activity start this records and
 * builds the next screen from the recorded intent. It then checks the saved face description, the
 * shared preferences or the running face's style. Saving done in the background is awaited with
 * TransportHandlerTest.pump, and running faces come from WatchFaceTest.showFace.
 */
package com.motorola.loop.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.view.WearableListView;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.View;

import com.motorola.loop.Dials3Activity;
import com.motorola.loop.DigitalActivity;
import com.motorola.loop.R;
import com.motorola.loop.Screen;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.WatchFaceTest;
import com.motorola.transport.TransportHandlerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Customising a face from the watch: the face's settings action opens the menu, each row opens
 * its screen, and the choice is saved in the face's description.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TransportHandlerTest.watch();
    }

    /**
     * Idles the main looper before and after the click. The first idle fills the list before it is
     * laid out; the second runs the click's posted work before the caller checks anything.
     */
    public static void clickRow(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        WearableListView list = (WearableListView) activity.findViewById(R.id.wearable_list);
        // An exact 320 by 2000 measure gives room to lay out deep rows such as position 5; without
        // a layout the layout manager has no row views to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Fails with the position in the message when that row was not laid out.
        assertNotNull("row " + position, row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundChoiceIsSavedAndFaceReloaded() throws Exception {
        final List<Intent> reloads = new ArrayList<>();
        // Local broadcasts on com.motorola.loop.reload are collected to count face reloads.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent);
            }
        }, new IntentFilter("com.motorola.loop.reload"));

        ActivityController<CustomizeActivity> menu = Robolectric.buildActivity(
                CustomizeActivity.class, new Intent("com.motorola.loop.CONFIG_MINIMAL")).setup();
        // Row 0 of the minimal face's menu is the background choice.
        clickRow(menu.get(), 0);
        Intent next = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(CustomizeBackgroundActivity.class.getName(),
                next.getComponent().getClassName());
        assertEquals("minimal", next.getStringExtra("watchface"));

        // The theme is read before the choice, so the change to light below shows the click saved
        // it.
        assertEquals("dark", WatchFaceDescription.loadWatchFaceDescription(mApp, "minimal").theme);
        ActivityController<CustomizeBackgroundActivity> background =
                Robolectric.buildActivity(CustomizeBackgroundActivity.class, next).setup();
        clickRow(background.get(), 1);
        assertTrue(background.get().isFinishing());
        assertEquals("light", WatchFaceDescription.loadWatchFaceDescription(mApp, "minimal").theme);

        // Reloads are counted after the menu is torn down, and exactly one must have arrived by
        // then.
        menu.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reloads.size());
    }

    @Test
    public void dialChoiceFromProviderChooserIsSaved() throws Exception {
        ActivityController<CustomizeActivity> menu = Robolectric.buildActivity(
                CustomizeActivity.class, new Intent("com.motorola.loop.CONFIG_DIALS3")).setup();
        clickRow(menu.get(), 2);
        Intent chooser = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(ComplicationHelperActivity.ACTION_START_PROVIDER_CHOOSER, chooser.getAction());
        // The default of 0 differs from the expected 1, so a missing extra fails the check.
        assertEquals(1, chooser.getIntExtra(ComplicationHelperActivity.EXTRA_COMPLICATION_ID, 0));
        assertEquals("com.motorola.loop.Dials3Activity",
                ((android.content.ComponentName) chooser.getParcelableExtra(
                        ComplicationHelperActivity.EXTRA_WATCH_FACE_COMPONENT_NAME)).getClassName());

        Intent result = new Intent().putExtra(ComplicationHelperActivity.EXTRA_PROVIDER_INFO,
                new ComplicationProviderInfo("Steps"));
        // Feeds the chooser's result back to the menu as the system would after a pick.
        shadowOf(menu.get()).receiveResult(chooser, Activity.RESULT_OK, result);
        // the choice is saved in the background
        TransportHandlerTest.pump(() -> PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("dials3", "").contains("Steps"));
        // The saved setting, read back as the face description, holds the provider name in its
        // left field.
        assertEquals("Steps", WatchFaceDescription.loadWatchFaceDescription(mApp, "dials3").left);
    }

    /** The menu reopened (singleTask) for another dials face asks the chooser for that face. */
    @Test
    public void reopenedMenuAsksChooserForTheNewFace() {
        ActivityController<CustomizeActivity> menu = Robolectric.buildActivity(
                CustomizeActivity.class, new Intent("com.motorola.loop.CONFIG_DIALS3")).setup();
        // newIntent delivers a second face's action to the same activity before any row is
        // clicked.
        menu.newIntent(new Intent("com.motorola.loop.CONFIG_DIALS4"));
        clickRow(menu.get(), 2);
        Intent chooser = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(ComplicationHelperActivity.ACTION_START_PROVIDER_CHOOSER, chooser.getAction());
        assertEquals("com.motorola.loop.Dials4Activity",
                ((android.content.ComponentName) chooser.getParcelableExtra(
                        ComplicationHelperActivity.EXTRA_WATCH_FACE_COMPONENT_NAME)).getClassName());
    }

    /** The world-clock face's left city: region, then city, saved as the city's code. */
    @Test
    public void worldClockCityIsSaved() {
        ActivityController<CustomizeActivity> menu = Robolectric.buildActivity(
                CustomizeActivity.class, new Intent("com.motorola.loop.CONFIG_DIALS2")).setup();
        // Row 1 of the world-clock menu picks the left city.
        clickRow(menu.get(), 1);
        Intent regions = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(CustomizeRegionActivity.class.getName(), regions.getComponent().getClassName());
        assertEquals(CustomizeActivity.DIAL_LEFT, regions.getIntExtra("dial_location", 0));

        CustomizeRegionActivity regionList =
                Robolectric.buildActivity(CustomizeRegionActivity.class, regions).setup().get();
        // Row 5 must be Europe; the check compares with the app's own string, so it holds in any
        // language.
        clickRow(regionList, 5);
        Intent cities = shadowOf(regionList).getNextStartedActivity();
        assertEquals(mApp.getString(R.string.customize_europe), cities.getStringExtra("region"));

        // The same activity class lists the cities when it is started with the region extra.
        CustomizeRegionActivity cityList =
                Robolectric.buildActivity(CustomizeRegionActivity.class, cities).setup().get();
        clickRow(cityList, 2);
        // The city screen ends with RESULT_OK, and BER is saved as the left city's code.
        assertEquals(Activity.RESULT_OK, shadowOf(cityList).getResultCode());
        assertEquals("BER", WatchFaceDescription.loadWatchFaceDescription(mApp, "dials2").left);
    }

    /** The dials menu names the system's own providers that fill the face's slots by default. */
    @Test
    public void dialMenuNamesSystemProviders() throws Exception {
        // The face is shown first so that it writes its default provider names to the preferences.
        WatchFaceTest.showFace(Dials3Activity.class);
        // the face saves the names in the background; a load on a watch saves too, so the raw
        // setting is read until the last name is in
        TransportHandlerTest.pump(() -> PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("dials3", "").contains("Watch battery"), 1000);

        CustomizeActivity menu = Robolectric.buildActivity(
                CustomizeActivity.class, new Intent("com.motorola.loop.CONFIG_DIALS3")).setup().get();
        WearableListView list = (WearableListView) menu.findViewById(R.id.wearable_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        // Names are shown in upper case, so the stored Watch battery appears as WATCH BATTERY.
        List<String> texts = Screen.texts(list);
        assertTrue(texts.toString(), texts.contains("DATE"));
        assertTrue(texts.toString(), texts.contains("WATCH BATTERY"));
    }

    /** The digital face's notification count, turned on from its menu, reaches the running face. */
    @Test
    public void notificationCountReachesTheFace() throws Exception {
        Object face = WatchFaceTest.showFace(DigitalActivity.class);
        // The running face's private mStyle field is read by reflection, both before and after the
        // change.
        assertFalse(((WatchFaceStyle) WatchFaceTest.field(face, "mStyle")).showUnreadCountIndicator);

        ActivityController<CustomizeActivity> menu = Robolectric.buildActivity(
                CustomizeActivity.class, new Intent("com.motorola.loop.CONFIG_DIGITAL")).setup();
        // Row 3 turns the notification count on. The face is checked only after the menu is
        // destroyed and the looper idled.
        clickRow(menu.get(), 3);
        menu.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((WatchFaceStyle) WatchFaceTest.field(face, "mStyle")).showUnreadCountIndicator);
    }
}
