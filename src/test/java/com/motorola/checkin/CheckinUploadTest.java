package com.motorola.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.SharedSettingsReceiver;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.checkin.api.Checkin;
import com.motorola.checkin.api.CheckinEventWrapper;
import com.motorola.checkin.uploader.CheckinUtils;
import com.motorola.cloudstub.CheckinApi;
import com.motorola.cloudstub.ProvisioningApi;
import com.motorola.loop.Start;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Check-in upload, started as the launcher starts it: CCE's services come up and announce the
 * check-in launch, CheckinService gets its settings from CCE and checks in 120 s later (or at once
 * on "check in now"), posting the stored events to the cloud stand-in and clearing them.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinUploadTest {

    private Application mApp;
    private ContentResolver mCr;

    @Before
    public void setUp() throws Exception {
        Start.phone();
        CheckinApi.reset();
        // One process per test: no local broadcast receivers or settings store of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SharedSettingsReceiver.class, "mPrefs", null);
        mApp = RuntimeEnvironment.getApplication();
        mCr = mApp.getContentResolver();
        // What the watch sent (see CheckinDataHandler).
        Checkin.setProperty(mCr, Checkin.Properties.Tag.DEVICE_INFO, "{\"softwareVersion\":\"W1.0\"}");
        Checkin.setProperty(mCr, Checkin.Properties.Tag.DEVICE_PROPERTIES, "model=watch");
    }

    private void cceSetting(String name, String value) {
        mApp.getSharedPreferences("blur_services_config", 0).edit().putString(name, value).commit();
    }

    /**
     * As the launcher does: CCE's services start (taking the cloud from the override file, as an
     * unprovisioned phone does), the phone is provisioned (CCE's settings store holds the device
     * id and the session the cloud opened), then CCE announces the check-in launch.
     */
    private void startCheckinService() throws Exception {
        CCEUtils.startCheckinService(mApp);
        run(shadowOf(mApp).getNextStartedService());
        ProvisioningApi.Device phone = ProvisioningApi.register("user-1", "SER-1", "NonMoto");
        cceSetting("blur.service.mmapi.cred.deviceID", phone.deviceId);
        cceSetting(Configuration.MMAPI_SESSION_TOKEN.dbName(), phone.sessionToken);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (!"com.motorola.checkin.uploader.CheckinService".equals(
                started.getComponent().getClassName()));
        run(started);
    }

    /** Creates and starts the service the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private static void run(Intent intent) throws Exception {
        Class<? extends Service> service =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private void publish(String tag, String name) throws Exception {
        CheckinEventWrapper event = new CheckinEventWrapper(tag, name, "1.0");
        event.setValue("k", "v");
        event.publish(mCr);
    }

    /**
     * Runs the main looper, 5 s of its clock a step, until done holds (or about 5 s of real time
     * have passed). The first checkin comes 120 s after the settings.
     */
    private static boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (done.call()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private int stored(String tag) {
        Cursor c = mCr.query(Checkin.Events.CONTENT_URI, null, "tag=?", new String[] { tag }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static List<CheckinProtocol.Event> uploaded(String tag) {
        List<CheckinProtocol.Event> out = new ArrayList<CheckinProtocol.Event>();
        for (CheckinApi.Batch batch : CheckinApi.batches()) {
            for (CheckinProtocol.Event e : batch.request.getEventList()) {
                if (e.getTag().equals(tag)) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    @Test
    public void firstCheckinAfterStartUploadsStoredEventsWithMetadata() throws Exception {
        publish("MOT_TEST", "SIGNIN");
        startCheckinService();

        // over once the checkin has logged its result
        assertTrue(await(() -> stored("MOT_TEST") == 0 && stored("CHECKIN_SUCCESS") == 1));
        CheckinApi.Batch batch = CheckinApi.batches().get(0);
        assertEquals(mApp.getSharedPreferences("blur_services_config", 0)
                .getString("blur.service.mmapi.cred.deviceID", ""), batch.deviceId);
        assertTrue(uploaded("MOT_TEST").get(0).getValue().startsWith("[ID=SIGNIN;ver=1.0;"));
        assertTrue(batch.request.getMetadata().contains("\"softwareVersion\":\"W1.0\""));
        assertTrue(batch.request.getMetadata().contains("hostserialnumber"));
        assertEquals("model=watch", batch.request.getDeviceProperties());
        assertFalse(batch.request.getStatList().isEmpty());
    }

    @Test
    public void pollingTickChecksInAgain() throws Exception {
        startCheckinService();
        // The first checkin is over once it has logged its result.
        assertTrue(await(() -> stored("CHECKIN_SUCCESS") == 1));
        publish("MOT_TEST", "LATER");
        // The polling manager's periodic tick for the check-in app.
        BSUtils.sendPrivateBroadcast(mApp, new Intent("com.motorola.checkin.pollingManager"));

        assertTrue(await(() -> stored("MOT_TEST") == 0 && stored("CHECKIN_SUCCESS") == 1));
        assertEquals(1, uploaded("MOT_TEST").size());
    }

    @Test
    public void privacyProfileLimitsEventsAndStats() throws Exception {
        // A production device whose "OTA only" profile allows MOT_A events and no misc logs.
        cceSetting("blur.service.checkin.device_type", "PRODUCTION");
        cceSetting("blur.service.checkin.privacy.privacy_ota_update.event_tags", "MOT_A");
        cceSetting("blur.service.checkin.privacy.privacy_ota_update.misc_log", "0");
        startCheckinService();
        // CCE's settings give the check-in store its allowed tags.
        assertTrue(await(() -> "MOT_A".equals(Checkin.getProperty(mCr, Checkin.Properties.Tag.EVENT_TAGS))));
        publish("MOT_A", "X");
        publish("MOT_B", "X");

        assertTrue(await(() -> stored("MOT_A") == 0 && stored("CHECKIN_SUCCESS") == 1));
        assertEquals(1, uploaded("MOT_A").size());
        assertEquals(1L, uploaded("MOT_A").get(0).getPrivacy());
        assertTrue(uploaded("MOT_B").isEmpty());
        assertTrue(CheckinApi.batches().get(0).request.getStatList().isEmpty());
    }

    @Test
    public void failedUploadKeepsEventsForTheNextCheckin() throws Exception {
        CheckinApi.failNext(500, null, null);
        publish("MOT_TEST", "RETRY");
        startCheckinService();
        assertTrue(await(() -> stored("CHECKIN_FAILURE") == 1));
        assertEquals(1, stored("MOT_TEST"));
        assertTrue(CheckinApi.batches().isEmpty());

        CheckinUtils.sendCheckin(mApp, 2);
        assertTrue(await(() -> stored("MOT_TEST") == 0 && stored("CHECKIN_SUCCESS") == 1));
        assertEquals(1, uploaded("MOT_TEST").size());
    }

    @Test
    public void eventsGoUpInBatchesOfEventLimitOverMaxCalls() throws Exception {
        // 100 events at most, so 10 a call.
        cceSetting("blur.service.checkin.event_limit", "100");
        for (int i = 0; i < 25; i++) {
            publish("MOT_BATCH", "E" + i);
            // A batch is cleared up to its newest date, so events stored in the same millisecond
            // as the last one sent would go with it.
            Thread.sleep(2);
        }
        startCheckinService();

        // over once the checkin has logged its result
        assertTrue(await(() -> stored("MOT_BATCH") == 0 && stored("CHECKIN_SUCCESS") == 1));
        assertEquals(25, uploaded("MOT_BATCH").size());
        assertTrue(CheckinApi.batches().size() >= 3);
        for (CheckinApi.Batch batch : CheckinApi.batches()) {
            assertTrue(batch.request.getEventList().size() <= 10);
        }
    }
}
