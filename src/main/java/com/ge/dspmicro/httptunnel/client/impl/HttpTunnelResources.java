/*
 * One shared instance loads the messages bundle for the default locale. getString fills a key's
 * {0}, {1} placeholders from args, and a missing key throws MissingResourceException.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The client's log messages, from the bundle messages.properties.
 */
public class HttpTunnelResources {

	private static final HttpTunnelResources INSTANCE = new HttpTunnelResources();

	private final ResourceBundle bundle = ResourceBundle.getBundle("messages");

	public static HttpTunnelResources getInstance() {
		return INSTANCE;
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
