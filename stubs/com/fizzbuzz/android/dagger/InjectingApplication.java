/*
 * Stand-in for fb-android-dagger's InjectingApplication (the library is not served): an Application
 * that builds a dagger 1 ObjectGraph from getModules() in onCreate and injects itself.
 */
package com.fizzbuzz.android.dagger;

import android.app.Application;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

public class InjectingApplication extends Application {
    private ObjectGraph mObjectGraph;

    @Override
    public void onCreate() {
        mObjectGraph = ObjectGraph.create(getModules().toArray());
        mObjectGraph.inject(this);
        super.onCreate();
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    /** Subclasses add their modules to the returned list. */
    protected List<Object> getModules() {
        return new ArrayList<Object>();
    }
}
