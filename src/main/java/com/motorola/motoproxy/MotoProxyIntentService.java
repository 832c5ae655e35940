/*
 * Runs wearable sends and calendar or watch-face tasks off the main thread, with each intent's
 * action, compared case-insensitively, choosing one branch in onHandleIntent. SEND_DATA and
 * SEND_MESSAGE read a PutDataRequest and an optional callback binder from the bundle stored under
 * INTENT_BUNDLE. They send the request through MotoProxyHelper and pass the outcome back to the
 * caller's IMotoProxyCallback. The remaining actions hand their work to CalendarDataReceiver, and
 * UPDATE_CALENDAR also sends the request it builds. IntentService handles intents one at a time on
 * its worker thread, so no two branches run at once.
 */
package com.motorola.motoproxy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.motoproxy.calendar.CalendarDataReceiver;
import com.motorola.motoproxylib.IMotoProxyCallback;
import com.motorola.motoproxylib.MotoProxyHelper;
import com.motorola.motoproxylib.ResultCallback;

public class MotoProxyIntentService extends IntentService {

    private static final String TAG = "MotoProxyIntentService";

    // Intent actions
    public static final String SEND_DATA = "com.motorola.motoproxy.MotoProxyIntentService.SEND_DATA";
    public static final String SEND_MESSAGE = "com.motorola.motoproxy.MotoProxyIntentService.SEND_MESSAGE";
    public static final String UPDATE_CALENDAR = "com.motorola.motoproxy.MotoProxyIntentService.UPDATE_CALENDAR";
    public static final String LOAD_WATCH_FACE = "com.motorola.motoproxy.MotoProxyIntentService.LOAD_WATCH_FACE";
    public static final String SAVE_WATCH_FACE = "com.motorola.motoproxy.MotoProxyIntentService.SAVE_WATCH_FACE";
    public static final String INITIAL_DETECT = "com.motorola.motoproxy.MotoProxyIntentService.INITIAL_DETECT";

    /**
     * Extra key for the argument bundle: inside it, DATA holds the PutDataRequest and CALLBACK an
     * optional IMotoProxyCallback binder.
     */
    public static final String INTENT_BUNDLE = "INTENT_BUNDLE";
    public static final String DATA          = "DATA";
    public static final String CALLBACK      = "CALLBACK";

    /**
     * IntentService uses this name for its worker thread.
     */
    public MotoProxyIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Because of equalsIgnoreCase, an action that differs only in letter case still picks this
        // branch.
        if (action.equalsIgnoreCase(SEND_DATA)) {
            Bundle argsBundle = intent.getBundleExtra(INTENT_BUNDLE);
            PutDataRequest dataRequest = argsBundle.getParcelable(DATA);
            // With no request under DATA nothing is sent, and the callback, if one was given, is
            // never called.
            if (dataRequest != null) {
                // send data synchronously
                Status result = MotoProxyHelper.sendData(getApplicationContext(), dataRequest);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "MotoProxyHelper.sendData result:" + result);
                }
                // The callback is optional; without it the Status is only logged.
                IBinder cb = argsBundle.getBinder(CALLBACK);
                if (cb != null) {
                    IMotoProxyCallback callback = IMotoProxyCallback.Stub.asInterface(cb);
                    Bundle retBundle = new Bundle();
                    // The caller reads the Status back under the key result_status.
                    retBundle.putParcelable("result_status", result);
                    try {
                        callback.sendResult(retBundle);
                    } catch (RemoteException e) {
                        // A failed remote call, such as one to a caller whose process has gone
                        // away, is only printed and not retried.
                        e.printStackTrace();
                    }
                }
            }
        } else if (action.equalsIgnoreCase(SEND_MESSAGE)) {
            Bundle argsBundle = intent.getBundleExtra(INTENT_BUNDLE);
            final PutDataRequest dataRequest = argsBundle.getParcelable(DATA);
            // Declared final so the anonymous ResultCallback below can use it when the result
            // comes in.
            final IBinder cb = argsBundle.getBinder(CALLBACK);

            if (dataRequest != null) {
                // send message, result is delivered to the callback
                MotoProxyHelper.sendMessage(getApplicationContext(), dataRequest, new ResultCallback() {
                    @Override
                    public void onResult(Bundle bundle) {
                        // The Status is read here only for logging; the whole bundle,
                        // send_message_result included, goes to the caller unchanged.
                        Parcelable status = bundle.getParcelable("send_message_result");
                        if (status instanceof Status && Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "MotoProxyHelper.sendMessage result:" + ((Status)status));
                        }

                        if (cb != null) {
                            IMotoProxyCallback callback = IMotoProxyCallback.Stub.asInterface(cb);
                            try {
                                callback.sendResult(bundle);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } else if (action.equalsIgnoreCase(UPDATE_CALENDAR)) {
            PutDataRequest dataRequest = CalendarDataReceiver.updateCalendarEvents(this);
            // A null request means there is nothing to send. Otherwise the send passes a null
            // callback, so its result is not reported anywhere.
            if (dataRequest != null) {
                // send message
                MotoProxyHelper.sendMessageAsync(this, dataRequest, null);
            }
        } else if (action.equalsIgnoreCase(LOAD_WATCH_FACE)) {
            CalendarDataReceiver.loadSavedWatchFace(this);
        } else if (action.equalsIgnoreCase(SAVE_WATCH_FACE)) {
            CalendarDataReceiver.saveWatchFace(this);
        } else if (action.equalsIgnoreCase(INITIAL_DETECT)) {
            // Reads the connection state once and passes it to CalendarDataReceiver.onConnected,
            // the same call MotoProxyService makes on peer connect and disconnect.
            boolean connected = MotoProxyHelper.isConnected(getApplicationContext());
            CalendarDataReceiver.onConnected(connected, this);
        }
    }
}
