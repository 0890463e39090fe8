/*
 * Immutable holder of one request's type and optional session UUID, tunneling protocol and reason.
 * Any of the last three may be null; the DEVICE_CONNECT built in serverConnect passes null for all
 * three.
 */
package com.ge.dspmicro.httptunnel.common;

import java.util.UUID;

/**
 * A request that the device sends to the tunnel server.
 */
public class TunnelExchange {

	private final RequestType requestType;
	private final UUID sessionUuid;
	private final String tunnelingProtocol;
	private final String reason;

	public TunnelExchange(RequestType requestType, UUID sessionUuid, String tunnelingProtocol, String reason) {
		this.requestType = requestType;
		this.sessionUuid = sessionUuid;
		this.tunnelingProtocol = tunnelingProtocol;
		this.reason = reason;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public UUID getSessionUuid() {
		return sessionUuid;
	}

	public String getTunnelingProtocol() {
		return tunnelingProtocol;
	}

	public String getReason() {
		return reason;
	}
}
