/*
 * Copies the status code, reason phrase, headers and whole body out of an Apache HttpResponse when
 * it is built. The values therefore stay readable after executeRequest in AbstractClientThread has
 * closed the response.
 */
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP response with its body read in full.
 */
public class HttpResponseWrapper {

	private final int statusCode;
	private final String reasonPhrase;
	private final Header[] headers;
	private final byte[] content;

	public HttpResponseWrapper(HttpResponse response) throws IOException {
		statusCode = response.getStatusLine().getStatusCode();
		reasonPhrase = response.getStatusLine().getReasonPhrase();
		headers = response.getAllHeaders();
		// A response with no entity gives an empty array here instead of reading a body.
		content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public Header[] getHeaders() {
		return headers;
	}

	public byte[] getContentAsBytes() {
		return content;
	}
}
