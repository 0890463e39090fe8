/*
 * Replaces the network in tests. answer queues a canned response under a request type. execute
 * records each request as its ConnectionRequest value, a space and its body, then returns the next
 * queued response for that type or throws IOException when none is left. Concurrent collections
 * let the test thread script and read while the client's threads call execute.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.RequestType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/** Answers each request type from a script; a request with no answer left fails. */
class ScriptedHttpClient implements IHttpClient {

	private final Map<String, Queue<HttpResponse>> answers = new ConcurrentHashMap<>();
	/** "TYPE body" of each request, in order. */
	final List<String> requests = new CopyOnWriteArrayList<>();
	volatile HttpUriRequest last;

	ScriptedHttpClient answer(RequestType type, int status, String body, String... headers) {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "scripted");
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < headers.length; i += 2)
			response.addHeader(headers[i], headers[i + 1]);
		if (body != null)
			response.setEntity(new StringEntity(body, "UTF-8"));
		// Answers for one type are served first in, first out, one per execute call.
		answers.computeIfAbsent(type.toString(), t -> new ConcurrentLinkedQueue<>()).add(response);
		return this;
	}

	long count(RequestType type) {
		return requests.stream().filter(r -> r.startsWith(type + " ")).count();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// A request without a ConnectionRequest header throws NullPointerException here.
		String type = request.getFirstHeader("ConnectionRequest").getValue();
		String body = request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null
				? EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()) : "";
		requests.add(type + " " + body);
		last = request;
		// An unscripted type polls a fresh empty queue, so it gets null and throws just like a
		// type whose answers ran out.
		HttpResponse response = answers.getOrDefault(type, new ConcurrentLinkedQueue<>()).poll();
		if (response == null)
			throw new IOException("no answer scripted");
		return response;
	}
}
