package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The HTTP client that the tunnel threads run their requests through.
 */
public interface IHttpClient {

	/** The caller closes the response when it is Closeable. */
	HttpResponse execute(HttpUriRequest request) throws IOException;
}
