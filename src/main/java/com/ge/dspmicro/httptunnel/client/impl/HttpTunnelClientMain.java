/*
 * Reads the client's settings and starts it. A missing settings resource makes settings.load fail,
 * and the client is never built. After start returns, main ends and the client's own threads keep
 * the program running.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpClientImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the client with the settings file named on the command line, or the shipped
 * client.properties; the program ends when the client has stopped.
 */
public class HttpTunnelClientMain {

	private static final String PROTOCOL = "protocol.";

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
				: HttpTunnelClientMain.class.getResourceAsStream("/client.properties")) {
			settings.load(in);
		}
		Map<String, String> protocolAddresses = new HashMap<>();
		for (String name : settings.stringPropertyNames())
			if (name.startsWith(PROTOCOL))
				protocolAddresses.put(name.substring(PROTOCOL.length()), settings.getProperty(name));
		HttpTunnelClientImpl client = new HttpTunnelClientImpl(settings.getProperty("server.uri"),
				settings.getProperty("device.id"), settings.getProperty("device.name"), protocolAddresses,
				new HttpClientImpl());
		// On JVM shutdown the hook runs destroy, so the listener and every session's socket are
		// stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(client::destroy));
		client.start();
	}
}
