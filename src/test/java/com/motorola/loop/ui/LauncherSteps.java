/*
 * Puts the app into a known state for launcher tests. add and remove manage the single Moto ID
 * account by calling the account manager's own methods reflectively on a worker thread. signedIn
 * runs the welcome and sign-in screens with that account, pick opens a drawer entry and returns
 * the fragment it shows, and openDrawer opens the drawer and draws its animation through.
 */
package com.motorola.loop.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import com.motorola.loop.AppConstants;
import com.motorola.loop.Screen;
import com.motorola.loop.Start;
import com.motorola.targetnotif.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

/**
 * Steps through the launcher for its tests: a Moto ID account on the phone, as the account
 * sign-in leaves it (created through the account manager, off the main thread as it requires);
 * the welcome and sign-in screens; the drawer.
 */
public final class LauncherSteps {
    private LauncherSteps() {
    }

    public static void add(Context context, String login) throws Exception {
        MotoAccountManager manager = MotoAccountManager.get(context);
        // The manager is a process-wide singleton: an account of an earlier test may still be there.
        if (manager.getAccount() != null) {
            call(manager, "removeAccount");
        }
        MotoAccount.AccountData data = new MotoAccount.AccountData.Builder(context)
                .setProvider(MotoAccount.Provider.Google).setLogin(login)
                .setUserId("id-" + login).setUserName("Pat Doe").build();
        // The built AccountData is the only argument, so the method is looked up by that
        // argument's runtime class.
        call(manager, "createAccount", data);
    }

    public static void remove(Context context) throws Exception {
        call(MotoAccountManager.get(context), "removeAccount");
    }

    /**
     * Runs the named method on a new thread and waits for it; any throwable from the lookup or the
     * call is rethrown here as an AssertionError.
     */
    private static void call(final MotoAccountManager manager, final String name,
            final Object... args) throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?>[] types = new Class<?>[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // Parameter types come from the arguments' runtime classes, so every
                        // argument must be non-null and its class must match the declared
                        // parameter type exactly for the lookup to succeed.
                        types[i] = args[i].getClass();
                    }
                    // getDeclaredMethod finds methods declared on MotoAccountManager itself,
                    // including non-public ones, which setAccessible then lets the test call.
                    Method method = MotoAccountManager.class.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    method.invoke(manager, args);
                } catch (Throwable t) {
                    // An exception thrown inside the invoked method arrives wrapped in
                    // InvocationTargetException and is kept as it is.
                    failure.set(t);
                }
            }
        });
        thread.start();
        // Joining makes the call synchronous, and the read after join sees whatever the worker
        // stored.
        thread.join();
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /**
     * Welcome, then sign-in with the phone's Moto ID (consent only, in the sign-in-off build): the
     * launcher lands on the gallery.
     */
    public static Activity signedIn() throws Exception {
        add(RuntimeEnvironment.getApplication(), "pat@example.com");
        Activity activity = Start.launch();
        activity.findViewById(R.id.button_get_started).performClick();
        ShadowLooper.idleMainLooper();
        // With login on, the sign-in screen must show the added account's email; otherwise the
        // privacy box is ticked before signing in.
        if (AppConstants.isLoginEnabled()) {
            TextView motoId = (TextView) activity.findViewById(R.id.account_email_motoid);
            assertEquals("pat@example.com", motoId.getText().toString());
        } else {
            activity.findViewById(R.id.check_privacy).performClick();
        }
        activity.findViewById(R.id.button_signin).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static Fragment pick(Activity activity, String item) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Only the drawer's current child views are searched, and an entry matches when any of its
        // texts equals the item.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (Screen.texts(drawer.getChildAt(i)).contains(item)) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                // Returns whatever fragment sits in the main content container once the click has
                // been processed.
                return activity.getFragmentManager().findFragmentById(R.id.main_content);
            }
        }
        throw new AssertionError(item + " not in the drawer");
    }

    /** Opens the side drawer by its toolbar button; it slides in frame by frame, as drawn. */
    public static void openDrawer(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child of the toolbar is clicked, not only the first.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888));
        // Thirty steps of 20 ms advance 600 ms of main-looper time, and after each step the decor
        // view is drawn into an off-screen bitmap of its size.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }
}
