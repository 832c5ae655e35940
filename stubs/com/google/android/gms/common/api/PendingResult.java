// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api). The
// stand-in's calls finish at once, so await() returns the result and a callback is posted to the
// main thread, as Play services delivers it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
