/*
 * A plain stand-in for the tunnel server, which is not part of this project: just enough of its
 * protocol, on loopback, to run and test the client. It serves one registered device.
 * Run: java -cp target/classes stubs/TunnelServerStub.java HTTP_PORT USER_PORT PROTOCOL
 */
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TunnelServerStub {

	private static final int HOLD_SECONDS = 5;

	private final HttpServer http;
	private final ServerSocket users;
	private final String protocol;
	private volatile String device;
	/** Commands for the device: ServerResponse and SessionID. */
	private final BlockingQueue<String[]> commands = new LinkedBlockingQueue<>();
	private final Map<String, Socket> userSockets = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<byte[]>> toDevice = new ConcurrentHashMap<>();

	public TunnelServerStub(int httpPort, int userPort, String protocol) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		this.protocol = protocol;
		users = new ServerSocket(userPort, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		new Thread(this::acceptUsers).start();
	}

	public static void main(String[] args) throws IOException {
		new TunnelServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("Tunnel server stand-in: HTTP on port " + args[0] + ", users of " + args[2] + " on port " + args[1]);
	}

	public void stop() throws IOException {
		users.close();
		http.stop(0);
	}

	private void acceptUsers() {
		try {
			while (true) {
				Socket user = users.accept();
				String id = UUID.randomUUID().toString();
				userSockets.put(id, user);
				toDevice.put(id, new LinkedBlockingQueue<>());
				commands.add(new String[] { RequestType.INIT_SESSION.toString(), id });
				new Thread(() -> readUser(id, user)).start();
			}
		} catch (IOException e) {
			// Stopped.
		}
	}

	private void readUser(String id, Socket user) {
		byte[] buffer = new byte[8192];
		try (InputStream in = user.getInputStream()) {
			for (int count; (count = in.read(buffer)) >= 0;)
				toDevice.get(id).add(Arrays.copyOf(buffer, count));
		} catch (IOException e) {
			// Handled as the user's close.
		}
		userSockets.remove(id);
		toDevice.remove(id);
		commands.add(new String[] { RequestType.CLOSE_SESSION.toString(), id });
	}

	private void handle(HttpExchange exchange) throws IOException {
		Headers request = exchange.getRequestHeaders();
		String id = request.getFirst("SessionID");
		byte[] body = new byte[0];
		int status = 200;
		switch (RequestType.getConnectionRequest(request.getFirst("ConnectionRequest"))) {
		case DEVICE_CONNECT:
			device = request.getFirst("DeviceId");
			break;
		case DEVICE_LISTEN:
			if (device == null || !device.equals(request.getFirst("DeviceId"))) {
				status = 404;
				break;
			}
			String[] command = poll(commands);
			if (command == null)
				status = 204;
			else {
				exchange.getResponseHeaders().add("ServerResponse", command[0]);
				exchange.getResponseHeaders().add("SessionID", command[1]);
				exchange.getResponseHeaders().add("TunnelingProtocol", protocol);
			}
			break;
		case DEVICE_RECEIVE_DATA:
			BlockingQueue<byte[]> data = id == null ? null : toDevice.get(id);
			body = data == null ? null : poll(data);
			status = data == null ? 404 : body == null ? 204 : 200;
			break;
		case DEVICE_SEND_DATA:
			Socket user = id == null ? null : userSockets.get(id);
			if (user == null)
				status = 404;
			else
				user.getOutputStream().write(exchange.getRequestBody().readAllBytes());
			break;
		default:
			status = 400;
		}
		exchange.sendResponseHeaders(status, status == 200 && body.length > 0 ? body.length : -1);
		if (status == 200)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static <T> T poll(BlockingQueue<T> queue) {
		try {
			return queue.poll(HOLD_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
