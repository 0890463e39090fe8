/*
 * Drives the client's listener and worker threads with ScriptedHttpClient in place of a server,
 * and a real loopback ServerSocket as the local service. Each test scripts answers per request
 * type before starting the client. It then watches the local sockets and the recorded requests.
 * tearDown destroys the client so no thread outlives its test.
 */
package com.ge.dspmicro.httptunnel.client.impl;

import static com.ge.dspmicro.httptunnel.common.RequestType.*;
import static org.junit.Assert.*;

import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClientThreadsTest {

	private final ScriptedHttpClient http = new ScriptedHttpClient();
	private ServerSocket localService;
	private HttpTunnelClientImpl client;

	@Before
	public void setUp() throws Exception {
		localService = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// accept fails after 5 s instead of hanging when the client never connects.
		localService.setSoTimeout(5000);
		client = new HttpTunnelClientImpl("http://tunnel", "device", "name",
				Map.of("tcp", "127.0.0.1:" + localService.getLocalPort()), http);
	}

	@After
	public void tearDown() throws Exception {
		client.destroy();
		localService.close();
	}

	private void init(String sessionId, String protocol) {
		// Headers are name, value pairs. This queues a listen answer that opens sessionId with the
		// given protocol, behind any listen answers already scripted.
		http.answer(DEVICE_LISTEN, 200, null, "ServerResponse", "INIT_SESSION", "SessionID", sessionId,
				"TunnelingProtocol", protocol);
	}

	/** Starts the client, lets the server open a session and returns the local service's end of it. */
	private Socket openSession(String sessionId) throws Exception {
		// DEVICE_CONNECT must answer 200, or start destroys the client instead of starting the
		// listener.
		http.answer(DEVICE_CONNECT, 200, null);
		init(sessionId, "tcp");
		client.start();
		Socket service = localService.accept();
		service.setSoTimeout(5000);
		return service;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, then asserts, so a condition never met fails
		// instead of hanging.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private PushExchange connectExchange() {
		return new PushExchange(http, new TunnelExchange(DEVICE_CONNECT, null, null, null), "http://tunnel/connect",
				"name", "device", client);
	}

	@Test
	public void initSessionConnectsOnlyKnownProtocolsAndUnrecognizedAnswersAreSkipped() throws Exception {
		// Listen answers run in order: an empty 200, an unknown ServerResponse, an INIT for ftp,
		// which has no address, and last the tcp INIT from openSession. Only that last one may
		// reach the local service.
		http.answer(DEVICE_LISTEN, 200, null).answer(DEVICE_LISTEN, 200, null, "ServerResponse", "BOGUS");
		init(UUID.randomUUID().toString(), "ftp");
		openSession(UUID.randomUUID().toString()).close();
		// Another accept within 500 ms would mean an earlier answer also opened a connection.
		localService.setSoTimeout(500);
		assertThrows(SocketTimeoutException.class, localService::accept);
	}

	@Test
	public void closeSessionClosesTheLocalConnection() throws Exception {
		String id = UUID.randomUUID().toString();
		Socket service = openSession(id);
		// A close without SessionID must not stop the listener.
		http.answer(DEVICE_LISTEN, 200, null, "ServerResponse", "CLOSE_SESSION")
				.answer(DEVICE_LISTEN, 200, null, "ServerResponse", "CLOSE_SESSION", "SessionID", id);
		// The second CLOSE_SESSION names the session, so its local socket closes. That can only
		// happen if the listener kept running after the first.
		assertEquals(-1, service.getInputStream().read());
	}

	@Test
	public void notFoundClearsSessionsAndReconnectsButUnavailableOnlyWaits() throws Exception {
		Socket service = openSession(UUID.randomUUID().toString());
		// The 503 is queued before the next INIT. The second session connects only if the listener
		// carries on after the 503.
		http.answer(DEVICE_LISTEN, 503, null);
		init(UUID.randomUUID().toString(), "tcp");
		Socket second = localService.accept();
		// No data and no end of stream within 300 ms shows the 503 left the first session open.
		service.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, service.getInputStream()::read);
		// The 404 should clear sessions and send a fresh DEVICE_CONNECT, hence the second connect
		// answer and the count of 2 below; the INIT after it opens a third connection.
		http.answer(DEVICE_LISTEN, 404, null).answer(DEVICE_CONNECT, 200, null);
		init(UUID.randomUUID().toString(), "tcp");
		second.setSoTimeout(5000);
		// The second session's socket closing shows that the 404 cleared the sessions.
		assertEquals(-1, second.getInputStream().read());
		localService.accept().close();
		assertEquals(2, http.count(DEVICE_CONNECT));
		assertTrue(client.isActive());
	}

	@Test
	public void failedReconnectDestroysTheClient() throws Exception {
		// Only one DEVICE_CONNECT is scripted, so the reconnect after the 404 gets IOException
		// from every try. A 300 ms wait keeps the time before the client is destroyed short.
		client.connectWaitMillis = 300;
		http.answer(DEVICE_CONNECT, 200, null).answer(DEVICE_LISTEN, 404, null);
		client.start();
		await(() -> !client.isActive());
	}

	@Test
	public void pushDataResendsTheSameBytesUntilAccepted() throws Exception {
		// The first send gets 500 and the next two 200, so the bytes of the failed send must be
		// sent again unchanged.
		http.answer(DEVICE_SEND_DATA, 500, null).answer(DEVICE_SEND_DATA, 200, null).answer(DEVICE_SEND_DATA, 200, null);
		Socket service = openSession(UUID.randomUUID().toString());
		service.getOutputStream().write("one".getBytes());
		// Waiting for the count before writing two keeps the push thread from reading one and two
		// in a single chunk.
		await(() -> http.count(DEVICE_SEND_DATA) == 2);
		service.getOutputStream().write("two".getBytes());
		await(() -> http.count(DEVICE_SEND_DATA) == 3);
		List<String> sent = http.requests.stream().filter(r -> r.startsWith(DEVICE_SEND_DATA + " ")).collect(Collectors.toList());
		assertEquals(List.of("DEVICE_SEND_DATA one", "DEVICE_SEND_DATA one", "DEVICE_SEND_DATA two"), sent);
	}

	@Test
	public void pullDataWritesTheReceivedBytesToTheLocalService() throws Exception {
		// The scripted DEVICE_RECEIVE_DATA body is what should appear on the local service's
		// socket.
		http.answer(DEVICE_RECEIVE_DATA, 200, "hello");
		Socket service = openSession(UUID.randomUUID().toString());
		assertEquals("hello", new String(service.getInputStream().readNBytes(5)));
	}

	@Test
	public void pushExchangeRetriesUntilAccepted() throws Exception {
		// Three failing statuses, then 200: the exchange must retry through each and stop at the
		// fourth. sessionWaitMillis of 10 keeps the back-offs short.
		http.answer(DEVICE_CONNECT, 404, null).answer(DEVICE_CONNECT, 502, null).answer(DEVICE_CONNECT, 500, null)
				.answer(DEVICE_CONNECT, 200, null);
		PushExchange exchange = connectExchange();
		exchange.sessionWaitMillis = 10;
		exchange.start();
		exchange.join(5000);
		assertTrue(exchange.isRequestOk());
		assertEquals(4, http.count(DEVICE_CONNECT));
		// The last try carries exactly one DeviceName header, which checks that retrying does not
		// add the header again.
		assertEquals(1, http.last.getHeaders("DeviceName").length);
	}

	@Test
	public void cancelSendEndsPushExchange() throws Exception {
		PushExchange exchange = connectExchange();
		exchange.start();
		// No DEVICE_CONNECT answer is scripted, so every try fails; cancelSend must still end the
		// thread, with no success recorded.
		exchange.cancelSend();
		exchange.join(5000);
		assertFalse(exchange.isAlive());
		assertFalse(exchange.isRequestOk());
	}
}
