package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * IHttpClient over Apache HttpClient, pooling enough connections for the listener and
 * the two threads of each session to hold requests to the server at once.
 */
public class HttpClientImpl implements IHttpClient {

	/**
	 * Allows 100 connections per route and 100 in total, so concurrent long polls to the one
	 * server do not wait on each other for a pooled connection.
	 */
	private static final int MAX_CONNECTIONS = 100;

	private final CloseableHttpClient client = HttpClients.custom()
			.setMaxConnPerRoute(MAX_CONNECTIONS).setMaxConnTotal(MAX_CONNECTIONS).build();

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}
}
