package com.motorola.loop.ui;

import android.content.Context;

import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Moto ID account on the phone, as the account issue's sign-in leaves it: created through the
 * account manager (off the main thread, as it requires), for the launcher tests to join.
 */
public final class MotoIds {
    private MotoIds() {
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
        call(manager, "createAccount", data);
    }

    public static void remove(Context context) throws Exception {
        call(MotoAccountManager.get(context), "removeAccount");
    }

    private static void call(final MotoAccountManager manager, final String name,
            final Object... args) throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?>[] types = new Class<?>[args.length];
                    for (int i = 0; i < args.length; i++) {
                        types[i] = args[i].getClass();
                    }
                    Method method = MotoAccountManager.class.getDeclaredMethod(name, types);
                    method.setAccessible(true);
                    method.invoke(manager, args);
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        thread.start();
        thread.join();
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }
}
