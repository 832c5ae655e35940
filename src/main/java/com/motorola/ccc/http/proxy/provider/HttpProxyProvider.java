/*
 * Contract for a proxy source; returning null means no proxy, so HttpProxyManager asks the next
 * provider.
 */
package com.motorola.ccc.http.proxy.provider;

import org.apache.http.HttpHost;

public interface HttpProxyProvider {
	public HttpHost getProxyHost();
}
