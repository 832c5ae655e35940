/*
 * Builds a proxy host from the JVM properties http.proxyHost and http.proxyPort, and returns null
 * unless both are set.
 */
package com.motorola.ccc.http.proxy.provider;

import com.motorola.ccc.http.proxy.Logger;

import org.apache.http.HttpHost;

public class HttpProxyProviderFromSystemProperties implements HttpProxyProvider {
	@Override
	public HttpHost getProxyHost() {
		HttpHost proxyHost = null;
		String systemProxyHost = System.getProperty("http.proxyHost");
		// An unset port defaults to -1, which the check below treats as absent; a non-numeric
		// value makes Integer.valueOf throw NumberFormatException, which propagates to the caller.
		int systemProxyPort = Integer.valueOf(System.getProperty(
				"http.proxyPort", "-1"));
		if (systemProxyHost != null && systemProxyHost.length() > 0
				&& systemProxyPort != -1) {
			Logger.info(HTTP_PROXY_MANAGER_TAG, "systemProxyHost: "
					+ systemProxyHost + " systemProxyPort: " + systemProxyPort);
			proxyHost = new HttpHost(systemProxyHost, systemProxyPort);
		}
		return proxyHost;
	}

	private static final String HTTP_PROXY_MANAGER_TAG = "HttpProxyManager";
}
