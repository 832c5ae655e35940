/*
 * Drives the cloud-services core under Robolectric only through its intents, its bound proxy
 * interface and its stored configuration. Results are checked against ProvisioningApi, which
 * records the devices, sessions and logins the cloud holds. Helpers sign up accounts, boot the
 * core, record its broadcast answers and provision watches. Each test waits for asynchronous
 * effects with Flow.waitFor rather than fixed sleeps. After each test, forgetSingletons clears the
 * core's static instances so the next test starts a fresh core.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.deviceprovisioning.UserDevice;
import com.motorola.blur.service.blur.legaltext.GetLegalTextMMApiWS;
import com.motorola.blur.service.blur.ws.MMApiBlockService;
import com.motorola.blur.service.blur.ws.MMApiWSBase;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.AccountTest;
import com.motorola.ccc.sso.Flow;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.checkin.api.Checkin;
import com.motorola.cloudstub.ProvisioningApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud-services core from the intents that start and use it: the phone and a watch registered
 * with the cloud stand-in, the session renewed, legal text, the web-service proxy bound by another
 * component, the device-info report, the privacy choice, the settings wipe and the core's log lines in check-in; then the cloud's refusals, server errors and rate limits.
 */
@RunWith(RobolectricTestRunner.class)
public class BlurServicesTest extends AccountTest {
    /**
     * Permission the core's answers are sent with; listen registers with it, so only broadcasters
     * that hold it reach the recorder.
     */
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    private Application mApp;
    /**
     * Every intent the recorder gets, in arrival order. Helpers read it by size or index, so each
     * test relies on JUnit creating a fresh instance.
     */
    private final List<Intent> mReceived = new ArrayList<>();
    /**
     * One receiver shared by listen and provisionWatch; it may be registered with the application
     * and with LocalBroadcastManager at the same time.
     */
    private final BroadcastReceiver mRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mReceived.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Flow.start supplies the application each test uses. ProvisioningApi.reset clears the
        // devices and sessions left from earlier tests.
        mApp = Flow.start();
        ProvisioningApi.reset();
    }

    /**
     * The core's singletons live in static fields that outlive a test, so they are set to null
     * here and the next test, or a simulated restart, builds fresh ones. The field names differ by
     * class (instance_, _instance, sInstance) and must match exactly, since they are set by
     * reflection.
     */
    @After
    public void forgetSingletons() {
        for (Class<?> c : new Class<?>[] {MMApiWebService.class, MMApiWSBase.class, MMApiProvisionService.class}) {
            ReflectionHelpers.setStaticField(c, "instance_", null);
        }
        for (Class<?> c : new Class<?>[] {BlurServiceMother.class, MMApiBackOffService.class, MMApiBlockService.class}) {
            ReflectionHelpers.setStaticField(c, "_instance", null);
        }
        ReflectionHelpers.setStaticField(UserDevice.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private SharedPreferences config() {
        // Mode 0 is MODE_PRIVATE.
        return mApp.getSharedPreferences("blur_services_config", 0);
    }

    private String deviceId() {
        // Empty until the core stores a device id, which is the condition the waits on deviceId()
        // poll.
        return config().getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
    }

    /** The core started at boot, as Android does it. */
    private void boot() throws Exception {
        // setPackage limits the boot broadcast to this app's receivers.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        // The core counts as started once BlurServiceMother's static _instance is set.
        Flow.waitFor("the core", () -> ReflectionHelpers.getStaticField(BlurServiceMother.class, "_instance") != null);
    }

    /** A signed-up Moto ID, verified if asked. */
    private MotoAccount account(String email, boolean verified) throws Exception {
        MotoAccount account = Flow.signUpHere(mApp, email);
        if (verified) {
            Flow.verify(mApp, account);
        }
        return account;
    }

    /** Records the core's answers, sent with its permission. */
    private void listen(String action) {
        mApp.registerReceiver(mRecorder, new IntentFilter(action), PERMISSION, null);
    }

    private void askLegalText(String type) throws Exception {
        // The size taken before sending lets the wait end on this request's reply rather than an
        // earlier one.
        int before = mReceived.size();
        mApp.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .setPackage(mApp.getPackageName())
                .putExtra("com.motorola.blur.service.blur.legaltext.type", type));
        Flow.waitFor("the legal text", () -> mReceived.size() > before);
    }

    private String lastLegalText() {
        // Reads the newest recorded reply, which is only meaningful after askLegalText has
        // finished waiting.
        return mReceived.get(mReceived.size() - 1).getStringExtra("com.motorola.blur.service.blur.legaltext.text");
    }

    /** A watch's serial sent for provisioning, as ProvisionCommand sends it; returns the reply's payload. */
    private JSONObject provisionWatch(String serial) throws Exception {
        // The provisioning answer arrives as a local broadcast, so the recorder is registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mRecorder,
                new IntentFilter("com.motorola.ccc.AccProvisionResponse"));
        mApp.sendBroadcast(new Intent("com.motorola.ccc.AccProvisionRequest")
                .setPackage(mApp.getPackageName()).putExtra("serial", serial));
        Flow.waitFor("the provisioning answer", () -> !mReceived.isEmpty());
        // Takes the first recorded intent, so this helper expects mReceived to be empty when it is
        // called. The returned object's payload field is itself a JSON string.
        return new JSONObject(mReceived.get(0).getStringExtra("wsResponse")).getJSONObject("response");
    }

    @Test
    public void verifiedAccountRegistersThePhone() throws Exception {
        // A verified account is what leads the core to register the phone, and the id appears
        // asynchronously, hence the wait.
        account("amy@example.com", true);
        Flow.waitFor("the device id", () -> !deviceId().isEmpty());

        ProvisioningApi.Device device = ProvisioningApi.device(deviceId());
        assertEquals("NonMoto", device.hwType);
        // The session token the core stored must be the same one the cloud issued for this device.
        assertEquals(device.sessionToken, config().getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), ""));
        assertEquals("86400", config().getString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), ""));
        // job 5: the settings provider hands the device id to the program's other parts
        assertEquals(deviceId(), BSSettings.getSetting(mApp, mApp.getContentResolver(), BSSettings.ReadableKeys.DeviceId));
    }

    @Test
    public void newPushIdLogsTheDeviceInWithAFreshSession() throws Exception {
        account("ben@example.com", true);
        Flow.waitFor("the device id", () -> !deviceId().isEmpty());
        ProvisioningApi.Device device = ProvisioningApi.device(deviceId());
        String firstSession = device.sessionToken;

        // A new gcmRegistrationId in the device-info map makes the core log the device in again.
        HashMap<String, String> map = new HashMap<>();
        map.put("gcmRegistrationId", "gcm-7");
        CCEUtils.sendIntent(mApp, new Intent("com.motorola.blur.service.update.device.info").putExtra("map", map));
        // device is the cloud's live record, so its logins and sessionToken change while the wait
        // polls them.
        Flow.waitFor("the login", () -> device.logins == 1);
        Flow.waitFor("the new session", () -> device.sessionToken.equals(
                config().getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "")));

        // The login must have replaced the first session, not kept it.
        assertFalse(firstSession.equals(device.sessionToken));
        assertEquals("gcm-7", BlurServiceMother.getConfigValue(Configuration.C2DM_REG_ID.dbName()));
    }

    @Test
    public void watchSerialGetsADeviceId() throws Exception {
        account("cat@example.com", true);
        Flow.waitFor("the phone's device id", () -> !deviceId().isEmpty());
        // The payload field holds JSON as a string, so it is parsed a second time.
        JSONObject payload = new JSONObject(provisionWatch("SER-360").getString("payload"));

        assertEquals("OK", payload.getString("error"));
        ProvisioningApi.Device watch = ProvisioningApi.deviceBySerial("SER-360");
        assertEquals(watch.deviceId, payload.getString("deviceId"));
        assertEquals("Moto360", watch.hwType);
    }

    @Test
    public void legalTextOfTheAskedType() throws Exception {
        boot();
        listen("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE");
        // The core is booted and the recorder registered before the request goes out, so the reply
        // cannot be missed.
        askLegalText("ToS");
        assertEquals("Terms of service: the service is provided as is.", lastLegalText());
        // a type the cloud has no text for answers an empty text
        askLegalText("ADA");
        assertEquals("", lastLegalText());
    }

    /** A request whose type is not an exact type name ("TOS") is ignored, and the next request is still answered. */
    @Test
    public void legalTextOfAMisspelledTypeIsIgnored() throws Exception {
        boot();
        listen("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE");
        mApp.sendBroadcast(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .setPackage(mApp.getPackageName())
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "TOS"));
        // pump lets the misspelled request be handled before the next one is sent, so any reply it
        // produced would already be counted.
        Flow.pump();
        askLegalText("ToS");
        assertEquals("Terms of service: the service is provided as is.", lastLegalText());
        // the misspelled request got no reply of its own
        assertEquals(1, mReceived.size());
    }

    @Test
    public void deviceInfoReportEchoesTheRequestersExtra() throws Exception {
        boot();
        listen("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");
        // The KEY_EXTRA value must come back in the report, so a requester can match the report to
        // its request.
        CCEUtils.sendIntent(mApp, new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO")
                .putExtra("com.motorola.cce.Actions.KEY_EXTRA", "req-7"));
        Flow.waitFor("the report", () -> !mReceived.isEmpty());

        Intent report = mReceived.get(0);
        assertEquals("req-7", report.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA"));
        // Only the presence of channelID in the report's JSON is checked.
        assertTrue(new JSONObject(report.getStringExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO")).has("channelID"));
    }

    /**
     * Another component binds the web-service proxy (in-process, its AIDL client takes the
     * binder's local interface) and registers for its answers, which go into answers.
     */
    private static IMMApiWebService bindProxy(String client, List<String> answers) throws Exception {
        // onBind with the proxy's bind action returns its binder, and queryLocalInterface yields
        // the in-process implementation, so calls run without IPC.
        IMMApiWebService ws = (IMMApiWebService) BlurServiceMother.getInstance()
                .onBind(new Intent("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC"))
                .queryLocalInterface("com.motorola.blur.service.blur.IMMApiWebService");
        // Answers to wsRequest calls made under the same client name come back through this
        // callback.
        assertTrue(ws.registerCallback(client, new IMMApiWebServiceCallback.Stub() {
            @Override
            public void wsResponse(String response) {
                answers.add(response);
            }
        }));
        return ws;
    }

    @Test
    public void boundClientGetsItsAnswerThroughItsCallback() throws Exception {
        account("fay@example.com", true);
        Flow.waitFor("the device id", () -> !deviceId().isEmpty());
        // on the registered phone another component asks the proxy for legal text in protobuf
        List<String> answers = new CopyOnWriteArrayList<>();
        IMMApiWebService ws = bindProxy("legal-client", answers);
        // With requestFormat pb, the protobuf request goes as the separate byte array and the JSON
        // holds only the envelope.
        byte[] ask = new GetLegalTextMMApiWS.Request(mApp, LegalProtocol.TextRequest.Type.ToS).getData();
        assertTrue(ws.wsRequest("legal-client", "{\"request\":{\"httpMethod\":\"POST\",\"baseUrl\":"
                + "\"v1/dp/legaltext\",\"requestFormat\":\"pb\",\"isSecure\":true,\"useOAuth\":true,"
                + "\"wsReqId\":\"r1\"}}", ask));
        Flow.waitFor("the answer", () -> !answers.isEmpty());

        JSONObject response = new JSONObject(answers.get(0)).getJSONObject("response");
        // The proxy copies wsReqId into its answer, so a client can pair each reply with its
        // request.
        assertEquals("r1", response.getString("wsReqId"));
        // In pb format the answer's payload is Base64 text of the protobuf response, which is
        // decoded before parsing.
        assertEquals("Terms of service: the service is provided as is.", LegalProtocol.TextResponse
                .parseFrom(Base64.decode(response.getString("payload"), Base64.DEFAULT)).getText());
    }

    /**
     * Once the phone is registered, the core's next start takes the cloud host that its signing
     * key picks (a test key: staging.example), and the session renewal still reaches the cloud.
     */
    @Test
    public void restartedCoreRenewsTheSessionAtItsKeysHost() throws Exception {
        account("gus@example.com", true);
        Flow.waitFor("the device id", () -> !deviceId().isEmpty());
        ProvisioningApi.Device device = ProvisioningApi.device(deviceId());
        // the process starts again
        forgetSingletons();
        Flow.reset();
        boot();
        assertEquals("staging.example", config().getString(Configuration.MMAPI_URL.dbName(), ""));

        // Even an empty device-info map leads to a login here; the cloud's login count shows the
        // renewal reached the host picked after the restart.
        CCEUtils.sendIntent(mApp, new Intent("com.motorola.blur.service.update.device.info")
                .putExtra("map", new HashMap<String, String>()));
        Flow.waitFor("the login", () -> device.logins == 1);
        Flow.waitFor("the new session", () -> device.sessionToken.equals(
                config().getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "")));
    }

    /** A call with a session the cloud did not issue is refused; the core logs in again and retries. */
    @Test
    public void refusedSessionLogsTheDeviceInAgainAndTheCallGoesThrough() throws Exception {
        MotoAccount account = account("ida@example.com", true);
        Flow.waitFor("the device id", () -> !deviceId().isEmpty());
        ProvisioningApi.Device device = ProvisioningApi.device(deviceId());
        // The stored session is replaced by one the cloud never issued, so the next proxy call is
        // refused.
        BlurServiceMother.setConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName(), "forged", false);
        List<String> answers = new CopyOnWriteArrayList<>();
        // No payload bytes are passed, since this GET sends only query parameters.
        assertTrue(bindProxy("wellness", answers).wsRequest("wellness", "{\"request\":{\"httpMethod\":"
                + "\"GET\",\"baseUrl\":\"v1/omni/omnidaily\",\"requestFormat\":\"json\",\"isSecure\":true,"
                + "\"useOAuth\":true,\"queryParams\":{\"userid\":\"" + account.getUserId() + "\"},"
                + "\"wsReqId\":\"r2\"}}", null));
        Flow.waitFor("the answer", () -> !answers.isEmpty());

        // A 200 with exactly one login shows the core logged in again after the refusal and
        // retried the call.
        assertEquals(200, new JSONObject(answers.get(0)).getJSONObject("response").getInt("statusCode"));
        assertEquals(1, device.logins);
        assertEquals(device.sessionToken, config().getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), ""));
    }

    @Test
    public void privacyChoiceIsStored() throws Exception {
        boot();
        // The privacy value is passed as the string 5 and must be stored unchanged.
        CCEUtils.sendIntent(mApp, new Intent("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE")
                .putExtra("com.motorola.cce.Actions.KEY_EXTRA", "5"));
        Flow.waitFor("the choice", () -> "5".equals(
                BlurServiceMother.getConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName())));
    }

    @Test
    public void wipeRestoresTheDefaults() throws Exception {
        boot();
        String key = Configuration.SOCKET_TIMEOUT.dbName();
        // A non-default value is set first, so the wipe has something to restore.
        BlurServiceMother.setConfigValue(key, "1234", false);
        CCEUtils.sendIntent(mApp, new Intent("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB"));
        Flow.waitFor("the defaults", () -> Configuration.SOCKET_TIMEOUT.defaultValue().equals(
                BlurServiceMother.getConfigValue(key)));
    }

    @Test
    public void coreLogLinesGoToTheCheckinStore() throws Exception {
        boot();
        CCEUtils.sendIntent(mApp, new Intent("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB"));
        // The wipe's log line must appear exactly once among the check-in events tagged MOT_CCE.
        Flow.waitFor("the log event", () -> {
            try (Cursor c = mApp.getContentResolver().query(Checkin.Events.CONTENT_URI, null,
                    "tag=? AND name=? AND value LIKE ?",
                    new String[] {"MOT_CCE", "LOG", "%mother asked to reset her db%"}, null)) {
                // try-with-resources closes the cursor on each poll of the wait.
                return c.getCount() == 1;
            }
        });
    }

    @Test
    public void watchOfAnUnverifiedAccountIsRefused() throws Exception {
        // The account is left unverified, so there is no phone device id to wait for before
        // provisioning the watch.
        account("dee@example.com", false);
        JSONObject response = provisionWatch("SER-361");

        // The refusal comes in the response's error field, and the cloud holds no device for the
        // serial.
        assertEquals("InvalidTokenError", response.getString("error"));
        assertNull(ProvisioningApi.deviceBySerial("SER-361"));
    }

    @Test
    public void serverErrorBacksOffThenRegisters() throws Exception {
        // Written before the account exists so the core reads these back-off steps, keeping its
        // retry inside the wait.
        config().edit().putString(Configuration.MOTHER_BACKOFF_VALUES.dbName(), "200,400").commit();
        // Only the next cloud call fails with 500; the retry after the back-off goes through.
        ProvisioningApi.failNext(500, null, null);
        account("eli@example.com", true);
        Flow.waitFor("the device id after the back-off", () -> !deviceId().isEmpty());
        assertEquals("NonMoto", ProvisioningApi.device(deviceId()).hwType);
    }

    @Test
    public void rateLimitBlocksTheCallForTheDelayTheCloudGives() throws Exception {
        boot();
        listen("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE");
        // The error text of the 403 carries the delay the core is expected to honour.
        ProvisioningApi.failNext(403, "RATE_LIMITED", "[delay=600]");
        askLegalText("EULA");
        // A blocked call is still answered, with an empty text.
        assertEquals("", lastLegalText());
        // the cloud would answer now, but the call stays blocked on the phone
        askLegalText("EULA");
        assertEquals("", lastLegalText());
    }
}
