/*
 * Keeps the device's link to the tunnel server. start sends DEVICE_CONNECT on a PushExchange
 * thread and starts the ServerListener only if the server accepts within connectWaitMillis;
 * otherwise it destroys the client. Sessions are ClientSession objects keyed by UUID in a HashMap,
 * guarded by the three synchronized session methods. Each session opens a plain socket to the
 * host:port configured for its tunneling protocol.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device side of the tunnel: connects to the server, listens to it and runs the sessions
 * that it opens.
 */
public class HttpTunnelClientImpl {

	private static Logger _logger = LoggerFactory.getLogger(HttpTunnelClientImpl.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/** How long serverConnect waits for the server to accept. */
	long connectWaitMillis = 30000;

	private final String serverUri;
	private final String deviceId;
	private final String deviceName;
	/** host:port of the local service of each tunneling protocol */
	private final Map<String, String> protocolAddresses;
	private final IHttpClient httpClient;
	private final Map<UUID, ClientSession> sessions = new HashMap<>();
	private final ServerListener listener;
	/**
	 * Volatile because destroy can run on the listener's thread or the shutdown hook while other
	 * threads read isActive.
	 */
	private volatile boolean active = true;
	private volatile Date serverLastCheck = new Date();

	public HttpTunnelClientImpl(String serverUri, String deviceId, String deviceName,
			Map<String, String> protocolAddresses, IHttpClient httpClient) {
		this.serverUri = serverUri;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.protocolAddresses = protocolAddresses;
		this.httpClient = httpClient;
		listener = new ServerListener(this, deviceId);
	}

	/** Connects to the server and listens to it, or destroys the client when it did not accept. */
	public void start() {
		if (serverConnect())
			listener.start();
		else
			destroy();
	}

	public boolean serverConnect() {
		// The exchange runs on its own thread. join waits at most connectWaitMillis (30 s unless a
		// test lowers it) and returns early once that thread ends.
		PushExchange exchange = new PushExchange(httpClient, new TunnelExchange(RequestType.DEVICE_CONNECT, null, null, null),
				getListenURI(RequestType.DEVICE_CONNECT), deviceName, deviceId, this);
		exchange.start();
		try {
			exchange.join(connectWaitMillis);
		} catch (InterruptedException e) {
			// Cancelled below.
		}
		// If the server has not accepted in time, or join was interrupted, the exchange is
		// cancelled so its thread does not keep trying. The result is then read again.
		if (!exchange.isRequestOk())
			exchange.cancelSend();
		return exchange.isRequestOk();
	}

	public String getListenURI(RequestType requestType) {
		return serverUri + "/" + requestType;
	}

	public IHttpClient getHttpClient() {
		return httpClient;
	}

	public boolean isActive() {
		return active;
	}

	public void updateServerConnectTime() {
		serverLastCheck = new Date();
	}

	public Date getServerLastCheck() {
		return serverLastCheck;
	}

	public synchronized void createClientSession(UUID sessionUuid, String tunnelingProtocol) {
		// An unknown protocol is only logged: no socket is opened and no session is stored, as the
		// ftp case in ClientThreadsTest checks.
		String address = protocolAddresses.get(tunnelingProtocol);
		if (address == null) {
			_logger.error(_resources.getString("HttpTunnelClientImpl.unknown.protocol", tunnelingProtocol));
			return;
		}
		int colon = address.lastIndexOf(':');
		try {
			ClientSession session = new ClientSession(sessionUuid, new SocketSession(
					new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))), this, deviceId);
			sessions.put(sessionUuid, session);
			session.start();
		} catch (IOException e) {
			// A refused local connect is logged and leaves no entry in the map.
			_logger.error(_resources.getString("HttpTunnelClientImpl.local.connect.error", address, e.getMessage()));
		}
	}

	public synchronized void destroyClientSession(UUID sessionUuid) {
		ClientSession session = sessions.remove(sessionUuid);
		if (session != null)
			session.stop();
	}

	public synchronized void clearClientSessions() {
		// Each session is stopped while the lock is held, then the map is emptied in one step.
		sessions.values().forEach(ClientSession::stop);
		sessions.clear();
	}

	/** Stops the listener and every session; called from the listener's own thread too. */
	public void destroy() {
		// active is cleared first, so isActive already reports false while the listener and
		// sessions are being stopped; failedReconnectDestroysTheClient waits on this flag.
		active = false;
		listener.stopListening();
		clearClientSessions();
	}
}
