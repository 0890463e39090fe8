package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The connection of one tunnel session to the local service.
 */
public class SocketSession {

	/**
	 * Keeps each read short, so getData returns within about 200 ms and its caller can check
	 * whether to stop.
	 */
	private static final int READ_TIMEOUT_MILLIS = 200;

	private final Socket socket;
	/**
	 * Shared by every read, so getData must be called from one thread at a time; results are
	 * copies of it.
	 */
	private final byte[] buffer = new byte[8192];

	public SocketSession(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(READ_TIMEOUT_MILLIS);
	}

	/**
	 * @return the bytes read, or null when none came within the read timeout; at end of stream or
	 *         on a closed socket it waits that timeout before returning null.
	 */
	public byte[] getData() {
		try {
			int count = socket.getInputStream().read(buffer);
			if (count >= 0)
				return Arrays.copyOf(buffer, count);
		} catch (SocketTimeoutException e) {
			return null;
		} catch (IOException e) {
			// Closed: handled as end of stream.
		}
		try {
			// The sleep keeps a caller that loops on getData from spinning once the stream has
			// ended.
			Thread.sleep(READ_TIMEOUT_MILLIS);
		} catch (InterruptedException e) {
			// Returns at once.
		}
		return null;
	}

	public void writeOut(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
