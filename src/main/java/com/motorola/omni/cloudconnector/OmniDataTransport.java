/*
 * Delivers one OmniDataRequest to the web-service proxy as a broadcast. It then blocks the calling
 * thread until the proxy broadcasts back on an action made unique by the request id, or until
 * TIMEOUT_SECONDS pass. A fresh HandlerThread receives the answer, so the waiting thread never has
 * to deliver it. The receiver and the thread are removed on every outcome. The shared instance
 * holds no state between calls.
 */
package com.motorola.omni.cloudconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.loop.util.Log;

import org.json.JSONException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends wellness requests through the cloud web-service proxy: a broadcast of the request with a
 * one-off answer action, then a wait for that answer. Call it off the main thread.
 */
public class OmniDataTransport {
    private static final String TAG = OmniDataTransport.class.getSimpleName();
    private static final String ACTION_WS_REQUEST =
            "com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION";
    private static final String PERMISSION_BLUR_SERVICE =
            "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
    /**
     * Upper bound on the wait for the proxy's answer; when it runs out, sendRequest returns null.
     */
    private static final long TIMEOUT_SECONDS = 60;

    private static OmniDataTransport sInstance = null;

    public static synchronized OmniDataTransport getInstance() {
        if (sInstance == null) {
            sInstance = new OmniDataTransport();
        }
        return sInstance;
    }

    /**
     * Returns null when no answer came in time or the request could not be built.
     */
    public OmniDataResponse sendRequest(Context context, OmniDataRequest request) {
        // The request id is appended so that concurrent calls each listen on their own action and
        // never take each other's answers.
        final String respondTo = "com.motorola.omni.cloudconnector.wsresp" + request.getRequestId();
        // The receiver runs on the handler thread and hands the answer back through this one-slot
        // array. The latch's countDown happens before await returns, which makes the write visible
        // to the waiting thread.
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent.getStringExtra("wsResponse");
                done.countDown();
            }
        };
        // The receiver gets its own looper. If onReceive ran on the main thread while the caller
        // waited there, the answer could not arrive before the timeout.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // Registering before the request is sent means an answer that comes back quickly is not
        // missed.
        context.registerReceiver(receiver, new IntentFilter(respondTo), null,
                new Handler(thread.getLooper()));
        try {
            Intent intent = new Intent(ACTION_WS_REQUEST);
            intent.putExtra("wsRequest", request.toWsRequest());
            intent.putExtra("respondTo", respondTo);
            // Only receivers that hold the core's permission get the request.
            context.sendBroadcast(intent, PERMISSION_BLUR_SERVICE);
            // An answer that arrives without a wsResponse extra is treated the same as a timeout.
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS) || answer[0] == null) {
                return null;
            }
            return new OmniDataResponse(answer[0]);
        } catch (JSONException | InterruptedException e) {
            Log.e(TAG, "Wellness request failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early returns, so no receiver or thread outlives
            // the call.
            context.unregisterReceiver(receiver);
            thread.quitSafely();
        }
    }
}
