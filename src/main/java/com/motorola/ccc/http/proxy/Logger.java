/*
 * Sends info messages to one slf4j logger named HttpProxyManager, whatever tag is passed.
 */
package com.motorola.ccc.http.proxy;

import org.slf4j.LoggerFactory;

public class Logger {
	private static final org.slf4j.Logger logger = LoggerFactory
			.getLogger("HttpProxyManager");

	public static void info(String msgTag, String msg) {
		logger.info(msg);
	}
}
