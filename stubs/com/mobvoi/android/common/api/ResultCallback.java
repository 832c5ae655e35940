// Stand-in for Mobvoi's API (com.mobvoi.android.common.api.ResultCallback).
package com.mobvoi.android.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
