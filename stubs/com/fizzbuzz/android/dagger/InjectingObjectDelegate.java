/*
 * Stand-in for fb-android-dagger's InjectingObjectDelegate (the library is not served): injects a
 * plain object through the application's ObjectGraph extended with the object's own modules.
 */
package com.fizzbuzz.android.dagger;

import android.content.Context;

import java.util.List;

public final class InjectingObjectDelegate {

    /** An object that is injected through the graph of the application behind its context. */
    public interface InjectableObject {
        Context getContext();

        List<Object> getModules();
    }

    private InjectingObjectDelegate() {
    }

    public static void inject(InjectableObject object) {
        InjectingApplication app =
                (InjectingApplication) object.getContext().getApplicationContext();
        app.getObjectGraph().plus(object.getModules().toArray()).inject(object);
    }
}
