/*
 * Stand-in for fb-android-dagger's InjectingService (the library is not served): a Service whose
 * onCreate extends the application's ObjectGraph with getModules() and injects the service.
 */
package com.fizzbuzz.android.dagger;

import android.app.Service;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

public abstract class InjectingService extends Service {
    private ObjectGraph mObjectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        ObjectGraph appGraph = ((InjectingApplication) getApplication()).getObjectGraph();
        mObjectGraph = appGraph.plus(getModules().toArray());
        mObjectGraph.inject(this);
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    /** Subclasses add their modules to the returned list. */
    protected List<Object> getModules() {
        return new ArrayList<Object>();
    }
}
