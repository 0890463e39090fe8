/*
 * Runs the real client and HttpClientImpl against TunnelServerStub over loopback. A user
 * connecting to the stub's user port makes it queue an INIT_SESSION; the client then connects to
 * the test's local service, and bytes travel both ways. The stub is then replaced by a new one on
 * the same ports, and a second session must work without restarting the client.
 */
import static org.junit.Assert.assertEquals;

import com.ge.dspmicro.httpclient.api.HttpClientImpl;
import com.ge.dspmicro.httptunnel.client.impl.HttpTunnelClientImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;

/** The started client, the tunnel server stand-in on loopback and a local service of the test's. */
public class TunnelEndToEndTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Test
	public void remoteUserReachesTheLocalServiceAcrossAServerRestart() throws Exception {
		// Both ports are chosen up front so the restarted stub can bind the very ports the client
		// already targets.
		int httpPort = freePort(), userPort = freePort();
		try (ServerSocket localService = new ServerSocket(0, 50, LOOPBACK)) {
			localService.setSoTimeout(10000);
			TunnelServerStub server = new TunnelServerStub(httpPort, userPort, "tcp");
			HttpTunnelClientImpl client = new HttpTunnelClientImpl("http://127.0.0.1:" + httpPort + "/tunnel", "device",
					"name", Map.of("tcp", "127.0.0.1:" + localService.getLocalPort()), new HttpClientImpl());
			client.start();
			Socket user = new Socket(LOOPBACK, userPort);
			Socket local = localService.accept();
			exchange(user, local, "hello", "world");
			exchange(user, local, "second", "answer");
			user.close();
			// The user's close ends the stub's readUser, which queues CLOSE_SESSION. The client
			// then closes the local socket, seen here as end of stream.
			assertEquals(-1, local.getInputStream().read());

			server.stop();
			// The new stub has no registered device, so it answers DEVICE_LISTEN with 404 until
			// the client sends DEVICE_CONNECT again.
			server = new TunnelServerStub(httpPort, userPort, "tcp");
			user = new Socket(LOOPBACK, userPort);
			local = localService.accept();
			exchange(user, local, "again", "back");
			client.destroy();
			// destroy stops every session, which closes its local socket, so the service reads end
			// of stream.
			assertEquals(-1, local.getInputStream().read());
			server.stop();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 50, LOOPBACK)) {
			return socket.getLocalPort();
		}
	}

	/** The user sends the request to the local service, which answers. */
	private static void exchange(Socket user, Socket local, String request, String answer) throws IOException {
		user.setSoTimeout(10000);
		local.setSoTimeout(10000);
		user.getOutputStream().write(request.getBytes());
		assertEquals(request, new String(local.getInputStream().readNBytes(request.length())));
		local.getOutputStream().write(answer.getBytes());
		assertEquals(answer, new String(user.getInputStream().readNBytes(answer.length())));
	}
}
