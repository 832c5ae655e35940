// Stand-in for Mobvoi's API (com.mobvoi.android.common.api.Result).
package com.mobvoi.android.common.api;

public interface Result {
    Status getStatus();
}
