package com.ge.dspmicro.httptunnel.common;

/**
 * The requests of the tunnel protocol; toString() is the value of the
 * ConnectionRequest and ServerResponse headers.
 */
public enum RequestType {
	DEVICE_CONNECT, DEVICE_LISTEN, DEVICE_SEND_DATA, DEVICE_RECEIVE_DATA, INIT_SESSION, CLOSE_SESSION,
	/** Stands for a missing or unknown header value. */
	UNKNOWN;

	/**
	 * Exact, case-sensitive name match; null or any other value gives UNKNOWN, never null.
	 */
	public static RequestType getConnectionRequest(String value) {
		for (RequestType type : values())
			if (type.toString().equals(value))
				return type;
		return UNKNOWN;
	}
}
