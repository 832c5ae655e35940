/*
 * Checks how HttpProxyManager picks a proxy from the http.proxyHost and http.proxyPort system
 * properties together with the active network's type. managerOn puts a connected network of the
 * given type on the shadow ConnectivityManager before building a manager on it. The @After step
 * clears both properties so that they don't carry over into later tests in the same JVM.
 */
package com.motorola.ccc.http.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyManagerTest {

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private HttpProxyManager managerOn(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments: connected state, the requested type, subtype 0, available, connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        return new HttpProxyManager(cm);
    }

    @Test
    public void mobileDataUsesTheSystemProxy() {
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "3128");
        // On mobile data with both properties set, "proxy.local" and 3128 become the HttpHost's
        // name and port.
        HttpHost host = managerOn(ConnectivityManager.TYPE_MOBILE).getProxyHost();
        assertEquals("proxy.local", host.getHostName());
        assertEquals(3128, host.getPort());
    }

    @Test
    public void wifiOrAnIncompleteSettingUsesNoProxy() {
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "3128");
        // Wi-Fi gets no proxy even with both properties set.
        assertNull(managerOn(ConnectivityManager.TYPE_WIFI).getProxyHost());
        System.clearProperty("http.proxyPort");
        // On mobile, a host without a port also gives null, so both properties are needed.
        assertNull(managerOn(ConnectivityManager.TYPE_MOBILE).getProxyHost());
    }
}
