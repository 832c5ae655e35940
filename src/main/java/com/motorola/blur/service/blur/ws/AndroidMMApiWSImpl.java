/*
 * Configures an Apache DefaultHttpClient's proxy for the web-service layer from the platform's
 * configuration and the device's connectivity state. The constructor takes a logger, network and
 * configuration from the platform. doAnyHttpClientConfig first clears any earlier default proxy
 * and stored credentials. It then asks an HttpProxyManager, built on the connectivity service and
 * given the configured host and port as one extra provider, for a proxy. Only a non-null answer is
 * written back as the client's default route proxy.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.net.ConnectivityManager;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.ccc.http.proxy.HttpProxyManager;
import com.motorola.ccc.http.proxy.provider.HttpProxyProvider;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
* @hide
*/
public final class AndroidMMApiWSImpl implements IWsENV {
    private final Context mContext;
    private final IWsENV.Utilities mUtilities;
    private final IWsENV.Services mServices;
    IPlatform.Logger mLogger;
    IPlatform.Network mNetwork;
    IPlatform.Configurations mConfig;

    @Override
    public IWsENV.Services getServices() {
        return mServices;
    }

    public AndroidMMApiWSImpl(Context c, IPlatform platformEnv) {
        mContext = c;
        mUtilities = new Utilities();
        mServices = new Services();
        this.mLogger = platformEnv.getLogger();
        this.mNetwork = platformEnv.getNetwork();
        this.mConfig = platformEnv.getConfiguration();
    }

    class Utilities implements IWsENV.Utilities {
    }

    /**
     * @hide
     */
    class Services implements IWsENV.Services {

        @Override
        public void doAnyHttpClientConfig(DefaultHttpClient httpClient) {
            // The key string is the value of ConnRouteParams.DEFAULT_PROXY. Removing it first
            // means a reused client falls back to a direct route when no proxy is found below.
            httpClient.getParams().removeParameter("http.route.default-proxy");
            httpClient.getCredentialsProvider().clear();
            ConnectivityManager cm = (ConnectivityManager) AndroidMMApiWSImpl.this.mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            HttpProxyManager proxyManager = new HttpProxyManager(cm);
            // The manager receives the configured proxy as a provider, so the proxy it returns may
            // come from connectivity or from configuration.
            proxyManager.addProvider(new HttpProxyFromSyncSettings());
            HttpHost proxy = proxyManager.getProxyHost();
            if (proxy != null) {
                httpClient.getParams().setParameter(
                        ConnRouteParams.DEFAULT_PROXY, proxy);
            }
        }
    }

    /**
     * Turns the configured proxy host and port into an HttpHost, or returns null when they are
     * incomplete.
     */
    class HttpProxyFromSyncSettings implements HttpProxyProvider {
        @Override
        public HttpHost getProxyHost() {
            final String host = AndroidMMApiWSImpl.this.mConfig.getProxyHost();
            final int port = AndroidMMApiWSImpl.this.mConfig.getProxyPort();
            // Needs both a non-empty host and a positive port. For example, host "h" with port 0
            // returns null, so this provider offers no proxy.
            if (host != null && !host.equals("") && port > 0) {
                return new HttpHost(host, port);
            }
            return null;
        }
    }

}
