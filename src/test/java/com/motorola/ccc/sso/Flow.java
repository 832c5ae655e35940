package com.motorola.ccc.sso;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.cloudstub.AccountsApi;
import com.motorola.cloudstub.CloudServer;
import com.motorola.loop.Start;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AppMotoAccount;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.MotoAccountRemovalService;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.service.UserAuthService;
import com.motorola.ccc.util.WaitableIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the account jobs as Android would under Robolectric: the services that the program starts
 * are created and given their intents, results of started activities go back to their callers,
 * and the cloud stand-in answers.
 */
public final class Flow {
    static final String GOOGLE_EMAIL = "ann@gmail.example";
    static final String GOOGLE_TOKEN = "google-token-1";
    static final String GOOGLE_SCOPES = "oauth2:https://www.googleapis.com/auth/userinfo.email"
            + " https://www.googleapis.com/auth/userinfo.profile";

    private static ServiceController<BlurServiceMother> sMother;
    /** Services that wait for a later intent (a reply) keep their instance until they stop. */
    private static final Map<String, ServiceController<? extends Service>> sWaiting = new HashMap<>();

    private Flow() {
    }

    /**
     * Forgets the account singletons of an earlier test, so that the next test's application
     * builds them afresh. Called before a test class and after each test.
     */
    public static void reset() throws Exception {
        for (Object[] f : new Object[][] {
                {MotoAccountManager.class, "sInstance"}, {UserAuthService.class, "sInstance"},
                {GoogleAuthenticator.class, "sInstance"}, {AppMotoAccount.class, "sContext"},
                {AppMotoAccount.class, "sAccount"}, {MotoAccountRemovalService.class, "sIsActive"},
                {CCESettings.class, "sContext"}, {CCESettings.class, "sPrefs"},
                {CCEUtils.class, "sDeviceType"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        sMother = null;
        sWaiting.clear();
    }

    /** The program on the phone, with the cloud running. */
    public static Application start() throws Exception {
        Start.phone();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        return app;
    }

    /** The phone has a Google account whose authenticator hands out GOOGLE_TOKEN. */
    static Account addGoogleAccount(Application app) {
        AccountManager am = AccountManager.get(app);
        Account account = new Account(GOOGLE_EMAIL, "com.google");
        shadowOf(am).addAuthenticator("com.google");
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, GOOGLE_SCOPES, GOOGLE_TOKEN);
        return account;
    }

    /** Runs the services started so far and the main looper once. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                continue;
            }
            if (BlurServiceMother.class.getName().equals(cn.getClassName())) {
                if (sMother == null) {
                    sMother = Robolectric.buildService(BlurServiceMother.class, intent).create();
                }
                sMother.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    ServiceController<? extends Service> svc = sWaiting.get(cn.getClassName());
                    if (svc == null || shadowOf(svc.get()).isStoppedBySelf()) {
                        Class<? extends Service> cls =
                                Class.forName(cn.getClassName()).asSubclass(Service.class);
                        svc = Robolectric.buildService(cls, intent).create();
                        if (svc.get() instanceof WaitableIntentService) {
                            sWaiting.put(cn.getClassName(), svc);
                        }
                    }
                    svc.withIntent(intent).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Pumps until done holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            Thread.sleep(20);
        }
    }

    /**
     * The screens of one task: the activities that the bottom one starts for a result, each
     * created when started and handing its result back when it finishes.
     */
    static final class Screens {
        private final Deque<Activity> mStack = new ArrayDeque<>();
        private final Deque<ShadowActivity.IntentForResult> mRequests = new ArrayDeque<>();

        Screens(Activity root) {
            mStack.push(root);
        }

        /** Runs until stop holds for the top screen or the bottom one finishes. */
        Activity until(Predicate<Activity> stop) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                Activity top = mStack.peek();
                if (stop.test(top)) {
                    return top;
                }
                if (System.currentTimeMillis() > end) {
                    AlertDialog dialog = dialogOf(top);
                    throw new AssertionError("timed out in " + top + (dialog == null ? ""
                            : ", dialog: " + shadowOf(dialog).getMessage()));
                }
                if (top.isFinishing()) {
                    if (mStack.size() == 1) {
                        return top;
                    }
                    mStack.pop();
                    shadowOf(mStack.peek()).receiveResult(mRequests.pop().intent,
                            shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    continue;
                }
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null) {
                    Class<? extends Activity> cls = Class.forName(
                            next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    mStack.push(Robolectric.buildActivity(cls, next.intent).setup().get());
                    mRequests.push(next);
                    continue;
                }
                pump();
                Thread.sleep(20);
            }
        }

        /** Runs until a screen of class cls is on top. */
        <T extends Activity> T until(Class<T> cls) throws Exception {
            return cls.cast(until(a -> cls.isInstance(a)));
        }
    }

    /** The dialog that owner shows, or null. */
    static AlertDialog dialogOf(Activity owner) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && d.getOwnerActivity() == owner) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for owner's dialog, checks its message if given and taps its OK button. */
    static void tapOk(Activity owner, String message) throws InterruptedException {
        waitFor("a dialog", () -> dialogOf(owner) != null);
        AlertDialog dialog = dialogOf(owner);
        if (message != null && !message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
            throw new AssertionError("dialog says: " + shadowOf(dialog).getMessage());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signs up through the program's own client and waits for the account. */
    public static MotoAccount signUpHere(Application app, String email) throws Exception {
        new UserAuthClient(app).createUser("Dan Roe", email, "Secret123");
        waitFor("the account", () -> MotoAccountManager.get(app).getAccount() != null);
        return MotoAccountManager.get(app).getAccount();
    }

    /** Opens the verification mail's link and lets the program learn of it. */
    public static void verify(Application app, MotoAccount account) throws Exception {
        openLink(AccountsApi.lastMail(account.getLogin()));
        new UserAuthClient(app).syncUserInfo();
        waitFor("verification", () -> {
            try {
                return account.isVerified();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The account's cached Moto token. */
    static String motoToken(MotoAccount account) {
        try {
            return account.getCachedMotoAuthToken();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Another device's sign-up on the cloud: a Moto ID with e-mail and password. */
    static void signUpElsewhere(String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + CloudServer.PORT + "/v2/gui/user.json?appid=other").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email\":\"" + email + "\",\"userName\":\"Bea\",\"password\":\"" + password
                    + "\",\"providerType\":\"Motorola\"}").getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError("sign-up failed: " + c.getResponseCode());
        }
        c.getInputStream().close();
    }

    /** The user opens a link from a mail of the cloud. */
    static void openLink(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + CloudServer.PORT + link).openConnection();
        if (c.getResponseCode() != 200) {
            throw new AssertionError("link failed: " + c.getResponseCode());
        }
        c.getInputStream().close();
    }
}
