package com.motorola.transport;

import android.content.Context;

import com.motorola.watchstub.WatchPeer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** A phone test's link to its watch: a new transport for each test; connect() pairs the watch. */
public class WatchLink extends ExternalResource {
    public static final String NODE = "node-1";
    public static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    public Context context;

    @Override
    protected void before() throws Throwable {
        TransportHandlerTest.resetTransport();
        context = RuntimeEnvironment.getApplication();
    }

    @Override
    protected void after() {
        try {
            TransportHandlerTest.resetTransport();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in watch, connected as a node of the phone. */
    public WatchPeer connect() {
        return new WatchPeer(NODE, ADDRESS, "Moto 360 1A2B", "SER123", "moto360").connect(context);
    }
}
