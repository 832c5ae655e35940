/*
 * Drives the program's watch faces through the engine calls the watch system makes, and checks
 * their state by reflection. showFace builds a face service, creates its engine on a fixed 320 x
 * 320 Holder, makes it visible and drains the main looper. field, actors, actorsOf and text then
 * reach into the engine's mEngine.mFace actor list and into each actor's models. Tests feed
 * complication data, ambient commands, touch and tap commands, and phone data-item broadcasts.
 * They then read hand angles, model texts, started services and activities, and notifications. The
 * transport is reset before and after each test.
 */
package com.motorola.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.DialsComplicationActor;
import com.motorola.loop.actors.HandActor;
import com.motorola.loop.actors.StepsComplicationActor;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;
import com.motorola.omni.api.OmniDataService;
import com.motorola.transport.TransportHandlerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A watch face runs as the watch's system drives it: created, given a surface, made visible,
 * then fed ambient changes, taps and complication data.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceTest {
    private Application mApp;

    /** The surface the system hands the face: 320 x 320 pixels. */
    static class Holder implements SurfaceHolder {
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        /**
         * No canvas is ever handed out through this holder: both lockCanvas forms return null.
         */
        public Canvas lockCanvas() { return null; }
        public Canvas lockCanvas(Rect dirty) { return null; }
        public void unlockCanvasAndPost(Canvas canvas) {}
        /**
         * The face's screen size; tap pixels in the tests are worked out from its centre (160,
         * 160), with face y growing upward: face (x, y) is pixel (160 + x, 160 - y).
         */
        public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 320); }
        public Surface getSurface() { return null; }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Marks the device as a watch before any face service is built in a test.
        shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        // Resetting both here and in tearDown keeps transport state from one test out of the next.
        TransportHandlerTest.resetTransport();
    }

    @After
    public void tearDown() throws Exception {
        TransportHandlerTest.resetTransport();
    }

    /**
     * Searches the object's own class first, then each superclass, so fields declared in a base
     * class are found too; the first match wins, so a subclass field hides a same-named one above
     * it. When the search passes Object, NoSuchFieldException is thrown.
     */
    public static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed to read private and protected fields, which most of the names read here
                // are.
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void idle() {
        // Runs only the main looper tasks due at the current clock time; delayed ones stay queued,
        // which is why runFrames advances the clock instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the face service the way the system does and shows its engine. */
    public static WatchFaceActivity.WallpaperEngine showFace(Class<? extends WatchFaceActivity> face) {
        // The order follows the system's: create the service, create the engine, then call
        // onCreate and onSurfaceCreated with the same holder, and finally
        // onVisibilityChanged(true). The closing idle runs the work these posted before the caller
        // inspects the face.
        WatchFaceActivity service = Robolectric.buildService(face).create().get();
        WatchFaceActivity.WallpaperEngine engine =
                (WatchFaceActivity.WallpaperEngine) service.onCreateEngine();
        Holder holder = new Holder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    @SuppressWarnings("unchecked")
    public static List<Actor> actors(WatchFaceActivity.WallpaperEngine engine) throws Exception {
        // Both the engine's mEngine and its mFace are read by name, so renaming either field
        // breaks every helper built on actors.
        WatchFace face = (WatchFace) field(field(engine, "mEngine"), "mFace");
        return face.mActors;
    }

    public static <T extends Actor> List<T> actorsOf(WatchFaceActivity.WallpaperEngine engine,
            Class<T> type) throws Exception {
        List<T> out = new ArrayList<>();
        // Keeps the face's actor order and, through isInstance, also picks up subclasses of type.
        for (Actor a : actors(engine)) {
            if (type.isInstance(a)) {
                out.add(type.cast(a));
            }
        }
        return out;
    }

    static String text(Actor actor, String modelId) throws Exception {
        // Returns the text of the first model whose id matches, or null if none does; a matching
        // model that is not a TextModel throws ClassCastException.
        for (Model m : (List<Model>) field(actor, "mModels")) {
            if (modelId.equals(m.getId())) {
                return ((TextModel) m).getText();
            }
        }
        return null;
    }

    /** The dials face sets its hands from the clock and shows what the system sends a dial. */
    @Test
    public void dialsFaceShowsTimeAndComplicationData() throws Exception {
        // The minute is read before and after the face starts, because the clock may cross a
        // minute in between. The hand must then match one of the two readings at 6 degrees a
        // minute, e.g. minute 25 gives 150.
        int minuteBefore = Calendar.getInstance().get(Calendar.MINUTE);
        WatchFaceActivity.WallpaperEngine engine = showFace(Dials3Activity.class);

        List<HandActor> hands = actorsOf(engine, HandActor.class);
        assertEquals(3, hands.size());
        HandActor minute = null;
        for (HandActor h : hands) {
            // If more than one hand carries the type minute, the last one in actor order is kept.
            if ("minute".equals(field(h, "mTypeString"))) {
                minute = h;
            }
        }
        assertNotNull(minute);
        int minuteAfter = Calendar.getInstance().get(Calendar.MINUTE);
        float angle = (Float) field(minute, "mAngle");
        assertTrue("minute hand at " + angle,
                angle == minuteBefore * 6 || angle == minuteAfter * 6);

        // The face asked for the weather provider in its bottom slot.
        Intent activated = shadowOf(mApp).getNextStartedService();
        // getNextStartedService consumes each start in order; starts with another action are
        // skipped until the first complication activation, and null ends the search.
        while (activated != null && !ComplicationProviderService.ACTION_COMPLICATION_ACTIVATED
                .equals(activated.getAction())) {
            activated = shadowOf(mApp).getNextStartedService();
        }
        assertNotNull(activated);
        assertEquals("com.motorola.loop.complications.WeatherComplicationProvider",
                activated.getComponent().getClassName());
        // With a default of 0, a missing id fails here as 0 instead of slipping through as 2.
        assertEquals(2, activated.getIntExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, 0));

        // The system's step provider fills the left dial.
        engine.onComplicationDataUpdate(1,
                new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                        .setValue(4282).setMaxValue(10000).build());
        // Slot 1 has just received a ranged value of 4282 out of 10000, and slot 3 gets short
        // text; the asserts below expect slot 1 on the left dial and slot 3 on the right.
        engine.onComplicationDataUpdate(3,
                new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                        .setShortText(ComplicationText.plainText("87%")).build());
        // Lets the face process both updates before the dials' models are read.
        idle();

        DialsComplicationActor left = null;
        DialsComplicationActor right = null;
        for (DialsComplicationActor d : actorsOf(engine, DialsComplicationActor.class)) {
            // Dials are told apart by x in face coordinates: negative is left of centre, positive
            // is right, and a dial at x 0 is neither.
            if (d.getPosition()[0] < 0) {
                left = d;
            } else if (d.getPosition()[0] > 0) {
                right = d;
            }
        }
        // The ranged value 4282 must come back as the grouped text 4,282, not as the raw value.
        assertEquals("4,282", text(left, "text_value"));
        assertEquals("87%", text(right, "text_value"));

        // The system switches the watch to ambient and back.
        engine.onCommand(WatchFaceService.COMMAND_BACKGROUND_ACTION, 0, 0, 0,
                ambient(true), false);
        idle();
        // Ambient mode reaches the hand only through the ambient_mode extra that ambient builds
        // for the background-action command.
        assertTrue((Boolean) field(minute, "mAmbientMode"));
        engine.onCommand(WatchFaceService.COMMAND_BACKGROUND_ACTION, 0, 0, 0,
                ambient(false), false);
        idle();
        // Compares the boxed field with Boolean false, so a null field fails just as true would.
        assertEquals(false, field(minute, "mAmbientMode"));
    }

    /** The classic face shows the date, as its description asks by default: today's. */
    @Test
    public void classicFaceShowsTodaysDate() throws Exception {
        WatchFaceActivity.WallpaperEngine engine = showFace(ClassicActivity.class);
        // Takes the face's first TextActor as the date, so the check depends on actor order.
        Actor date = actorsOf(engine, com.motorola.loop.actors.TextActor.class).get(0);
        // Expects the plain day number, e.g. 7, with no leading zero.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                text(date, "text"));
    }

    /** The city chosen for the chrono face's left clock sets the time zone of its hands. */
    @Test
    public void chronoCityMovesItsWorldClock() throws Exception {
        // The chrono description is loaded, changed and saved before the face starts, so the face
        // reads the saved version with left set to BER.
        WatchFaceDescription chrono = WatchFaceDescription.loadWatchFaceDescription(mApp, "chrono");
        chrono.left = "BER";
        WatchFaceDescription.saveWatchFaceDescription(mApp, "chrono",
                WatchFaceDescription.createWatchfaceDescriptionXML(chrono, null));

        WatchFaceActivity.WallpaperEngine engine = showFace(ChronoActivity.class);
        List<String> zones = new ArrayList<>();
        for (HandActor h : actorsOf(engine, HandActor.class)) {
            zones.add((String) field(h, "mTimeZone"));
        }
        // Both zones must appear among the hands: Berlin for the chosen BER city, and London,
        // which a hand reports in this configuration.
        assertTrue(zones.toString(), zones.contains("Europe/Berlin"));
        assertTrue(zones.toString(), zones.contains("Europe/London"));
    }

    /**
     * Builds the extras that the background-action command carries, with ambient_mode as the only
     * key.
     */
    private static Bundle ambient(boolean on) {
        Bundle b = new Bundle();
        b.putBoolean("ambient_mode", on);
        return b;
    }

    /** Runs the face's frames for a while, so tap animations finish. */
    static void runFrames(int millis) throws InterruptedException {
        // Each step advances the looper clock by 20 ms and also sleeps 20 ms of real time, so both
        // clocks move forward. Steps are counted by rounding up, e.g. 500 gives 25 steps and 510
        // gives 26.
        for (int t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A tap on a dial runs the tap action its provider gave. */
    @Test
    public void tapOnDialRunsItsTapAction() throws Exception {
        // The stopwatch intent below is wrapped as the slot 1 dial's tap action.
        WatchFaceActivity.WallpaperEngine engine = showFace(Dials4Activity.class);
        Intent stopwatch = new Intent("com.google.android.wearable.action.STOPWATCH");
        engine.onComplicationDataUpdate(1,
                new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                        .setShortText(ComplicationText.plainText("0:00"))
                        .setTapAction(android.app.PendingIntent.getActivity(mApp, 0, stopwatch, 0))
                        .build());
        // the watch has been up a while: the face ignores taps closer than 400 ms together
        runFrames(500);
        // Drops activities started so far, so the next started activity can only come from the
        // tap.
        shadowOf(mApp).clearNextStartedActivities();

        // left dial: face (-80, 0) is pixel (80, 160) on the 320 x 320 screen
        engine.onCommand(WatchFaceService.COMMAND_TOUCH, 80, 160, 0, null, false);
        // Touch comes before tap, as the system sends them. Pixel (80, 160) maps to face x = 80 -
        // 160 = -80 and face y = 160 - 160 = 0.
        engine.onCommand(WatchFaceService.COMMAND_TAP, 80, 160, 0, null, false);
        // Gives the tap animation time to finish before the test checks what it started.
        runFrames(600);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.google.android.wearable.action.STOPWATCH", started.getAction());

        // a tap outside every dial starts nothing
        runFrames(500);
        // The 500 ms before this keeps it past the 400 ms gap. Pixel (160, 20) is face (0, 140): x
        // = 160 - 160, y = 160 - 20.
        engine.onCommand(WatchFaceService.COMMAND_TOUCH, 160, 20, 0, null, false);
        engine.onCommand(WatchFaceService.COMMAND_TAP, 160, 20, 0, null, false);
        runFrames(600);
        // Assumes the previous tap's activity was consumed by the getNextStartedActivity above, so
        // any entry here came from this tap.
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
    }

    /** The sport face's button opens the wellness app's workout setup. */
    @Test
    public void sportButtonOpensWorkout() throws Exception {
        WatchFaceActivity.WallpaperEngine engine = showFace(SportActivity.class);
        // Waits past the 400 ms tap gap before the button is pressed.
        runFrames(500);
        shadowOf(mApp).clearNextStartedActivities();

        // the button: face (0, -80) is pixel (160, 240)
        engine.onCommand(WatchFaceService.COMMAND_TOUCH, 160, 240, 0, null, false);
        // Face y = 160 - 240 = -80, below the centre, where the button is expected.
        engine.onCommand(WatchFaceService.COMMAND_TAP, 160, 240, 0, null, false);
        runFrames(600);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.motorola.omni.fitness.ui.WorkoutSetupActivity",
                started.getComponent().getClassName());
    }

    /** The running wellness data service, held as the system holds it while bound. */
    private OmniDataService mWellness;

    /** The activity face shows today's steps from the program's own wellness data. */
    @Test
    public void activityFaceShowsStepsFromWellnessData() throws Exception {
        // Stores a steps row of 4282 timestamped now in the watch's wellness data, before the
        // service and face are built.
        com.motorola.omni.OmniTestSupport.stepsRow(com.motorola.omni.OmniTestSupport.watch(mApp),
                System.currentTimeMillis(), 4282, 25, 1);
        // the system binds the wellness data service this program declares
        Intent bind = new Intent("com.motorola.omni.api.IOmniDataService")
                .setPackage(mApp.getPackageName());
        // The service is created with the same intent the face will bind with, and its binder is
        // registered for that intent next.
        mWellness = Robolectric.buildService(OmniDataService.class, bind).create().get();
        // Any bindService with this intent then connects to mWellness's binder, as the system
        // would.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName(mApp, OmniDataService.class),
                mWellness.onBind(bind));

        final WatchFaceActivity.WallpaperEngine engine = showFace(Minimal2Activity.class);
        final StepsComplicationActor steps =
                actorsOf(engine, StepsComplicationActor.class).get(0);
        // Steps reach the face asynchronously, so pump waits for the text; a reflection error
        // counts as not there yet.
        TransportHandlerTest.pump(() -> {
            try {
                return "4,282".equals(text(steps, "text_value"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("4,282", text(steps, "text_value"));
    }

    /**
     * Builds a data map at the watchface.inner path holding the face name and its XML, and
     * delivers it as a broadcast the way a phone data-item change arrives. It then idles so the
     * receiver runs before the caller checks anything.
     */
    private void phoneSendsFace(String name, String xml) {
        com.google.android.gms.wearable.PutDataMapRequest request =
                com.google.android.gms.wearable.PutDataMapRequest.create(
                        "/com.motorola.loop.watchface.inner");
        request.getDataMap().putString("watchface", name);
        request.getDataMap().putString("xml", xml);
        mApp.sendBroadcast(new Intent("com.motorola.loop.watchface.inner")
                .setPackage(mApp.getPackageName())
                .putExtra("data_item_changed", request.asPutDataRequest()));
        idle();
    }

    /** A face changed on the phone: the one showing reloads, another one is announced. */
    @Test
    public void phoneChangesFaces() throws Exception {
        // According to the asserts below, this engine shows the minimal face: a dials3 change only
        // posts a notification, while a minimal change reloads it.
        WatchFaceActivity.WallpaperEngine engine = showFace(WatchFaceActivity.class);

        WatchFaceDescription dials = WatchFaceDescription.loadWatchFaceDescription(mApp, "dials3");
        dials.theme = "light";
        phoneSendsFace("dials3", WatchFaceDescription.createWatchfaceDescriptionXML(dials, null));
        android.app.NotificationManager nm = (android.app.NotificationManager)
                mApp.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The dials3 change is for a face that is not showing, so it is only announced, with this
        // notification.
        assertNotNull(shadowOf(nm).getNotification(UpdateWatchFaceReceiver.WATCH_FACE_UPDATED_NOTIFICATION_ID));

        WatchFaceDescription minimal =
                WatchFaceDescription.loadWatchFaceDescription(mApp, "minimal");
        minimal.theme = "light";
        phoneSendsFace("minimal", WatchFaceDescription.createWatchfaceDescriptionXML(minimal, null));
        WatchFace face = (WatchFace) field(field(engine, "mEngine"), "mFace");
        // The light theme chosen above is expected as the suffix of the root directory,
        // minimal_light.
        assertEquals("faces/minimal_light", face.getRootDir());
    }
}
