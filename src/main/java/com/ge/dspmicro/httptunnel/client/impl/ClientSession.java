/*
 * Ties one session UUID to its local socket and to two worker threads, PullData and PushData, each
 * built with this session and the device id. start launches both, and stop calls stopPulling and
 * stopPushing before closing the socket. The workers reach the server through getUri and
 * getHttpClient. These forward to the owning HttpTunnelClientImpl, so every session shares its
 * HTTP client and server URI.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.util.UUID;

/**
 * One tunnel session: relays bytes between the server and the local service through a
 * PullData and a PushData thread.
 */
public class ClientSession {

	private final UUID sessionUuid;
	private final SocketSession socketSession;
	private final HttpTunnelClientImpl client;
	private final PullData pullData;
	private final PushData pushData;

	public ClientSession(UUID sessionUuid, SocketSession socketSession, HttpTunnelClientImpl client, String deviceId) {
		this.sessionUuid = sessionUuid;
		this.socketSession = socketSession;
		this.client = client;
		pullData = new PullData(this, deviceId);
		pushData = new PushData(this, deviceId);
	}

	public void start() {
		pullData.start();
		pushData.start();
	}

	public void stop() {
		pullData.stopPulling();
		pushData.stopPushing();
		socketSession.close();
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}

	public SocketSession getSocketSession() {
		return socketSession;
	}

	public String getUri(RequestType requestType) {
		return client.getListenURI(requestType);
	}

	public IHttpClient getHttpClient() {
		return client.getHttpClient();
	}
}
