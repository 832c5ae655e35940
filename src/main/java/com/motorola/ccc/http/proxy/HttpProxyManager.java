/*
 * Picks an HTTP proxy for outgoing requests. On a connected Wi-Fi network no proxy is used.
 * Otherwise the registered providers are asked in turn, and the first non-null host wins. The
 * constructor registers the system-properties provider, so it is always asked first; providers
 * added later answer only when it finds nothing.
 */
package com.motorola.ccc.http.proxy;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.ccc.http.proxy.provider.HttpProxyProvider;
import com.motorola.ccc.http.proxy.provider.HttpProxyProviderFromSystemProperties;

import java.util.Stack;

import org.apache.http.HttpHost;

public class HttpProxyManager {

	final ConnectivityManager cm;

	/**
	 * A for-each loop walks this Stack bottom to top in Vector order, so insertion order is also
	 * query order.
	 */
	Stack<HttpProxyProvider> providers;

	public HttpProxyManager(ConnectivityManager cm) {
		this.cm = cm;
		providers = new Stack<HttpProxyProvider>();
		addProvider(new HttpProxyProviderFromSystemProperties());
	}

	public void addProvider(HttpProxyProvider provider) {
		if (provider != null) {
			providers.add(provider);
		}
	}

	public HttpHost getProxyHost() {
		HttpHost proxyHost;
		// With no active or no connected network, isWifi is false, so the providers are still
		// consulted.
		if (!isWifi(cm)) {
			/* check configured proxy */
			for (HttpProxyProvider p : providers) {
				proxyHost = p.getProxyHost();
				if (proxyHost != null) {
					return proxyHost;
				}
			}
			Logger.info("HttpProxyManager", "Did not find proxy host and port");
		}
		return null;
	}

	private static boolean hasNetwork(NetworkInfo networkInfo) {
		return networkInfo != null && networkInfo.isConnected();
	}

	private static boolean isWifi(ConnectivityManager connectivityManager) {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return hasNetwork(networkInfo)
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
