/*
 * Callback through which MotoProxyHelper returns a send result packed in a Bundle.
 */
package com.motorola.motoproxylib;

import android.os.Bundle;

public interface ResultCallback {
    public void onResult(Bundle result);
}
