package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a worker thread used by the client tunnel to send a
 * tunnel exchange request to the server. It retries until the request
 * is accepted or the thread is cancelled.
 *
 */
public class PushExchange extends AbstractClientThread {

	private static Logger _logger = LoggerFactory.getLogger(PushExchange.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	private IHttpClient httpClient;
	private TunnelExchange tunnelExchange;
	private String uri;
	private String deviceName;
	private String deviceId;
	private HttpPost pushRequest;
	private volatile boolean active;
	private boolean requestSent;
	private HttpTunnelClientImpl clientCallback;

	public PushExchange(IHttpClient httpClient, TunnelExchange tunnelExchange, 
			String uri, String deviceName,
			String deviceId, HttpTunnelClientImpl clientCallback ) {
		
		this.httpClient = httpClient;
		this.tunnelExchange = tunnelExchange;
		this.uri = uri;
		this.deviceName = deviceName;
		this.deviceId = deviceId;
		this.clientCallback = clientCallback;
		active = true;
	}

	/** This method is used to cancel this thread if the server has not responded to
	 * the request.
	 */
	public void cancelSend() {
		active = false;
		lock.sessionNotify();
	}
	
	@Override
	public void run() {
		pushRequest = new HttpPost(uri);
		// Add all the items in the custom header
		pushRequest.addHeader("ConnectionRequest", tunnelExchange.getRequestType().toString());
		pushRequest.addHeader("DeviceId", deviceId);
		pushRequest.addHeader("Content-Type", "application/json");

		if (deviceName != null)
			pushRequest.addHeader("DeviceName", deviceName);
		if (tunnelExchange.getSessionUuid() != null)
			pushRequest.addHeader("SessionID", tunnelExchange.getSessionUuid().toString());
		if (tunnelExchange.getTunnelingProtocol() != null)
			pushRequest.addHeader("TunnelingProtocol", tunnelExchange.getTunnelingProtocol());
		// Add the request reason, if it exists
		if (tunnelExchange.getReason() != null) {
			// Use Consts.UTF_8 to ensure that chars are encoded as such.
			StringEntity reasonEntity = new StringEntity(tunnelExchange.getReason(), Consts.UTF_8);
			reasonEntity.setContentType("application/json");
			pushRequest.setEntity(reasonEntity);
		}
		requestSent = false;
		
		// Retry until the request is sent, this thread is cancelled or the client stops
		while( !requestSent && active && clientCallback.isActive() ) {
			HttpResponseWrapper pushResponse = executeRequest(httpClient, pushRequest);
			if (pushResponse == null || pushResponse.getStatusCode() == 404)
				nullResponse(pushResponse);
			else if (pushResponse.getStatusCode() == 502)
				httpBadGatewayResponse(pushResponse);
			else if (pushResponse.getStatusCode() != 200)
				httpOtherResponse(pushResponse);
			else
				httpOkResponse(pushResponse);
		}		
	}

	protected void httpBadGatewayResponse(	HttpResponseWrapper response ) {
		String errMsg = _resources.getString("PushExchange.server.port.error");
			if (response != null)
				errMsg += ". " + _resources.getString("PushExchange.server.response", 
						tunnelExchange.getRequestType().toString(),
						response.getStatusCode(), response.getReasonPhrase());
		_logger.error(errMsg);

		// An aborted request skips the wait so cancellation takes effect at once.
		if (!pushRequest.isAborted())
			lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void nullResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("PullData.server.unavailable");
			if (response != null)
				dbgMsg = _resources.getString("PushExchange.server.response", 
						tunnelExchange.getRequestType().toString(),
						response.getStatusCode(), response.getReasonPhrase());

			_logger.debug(dbgMsg);
		}

		if (!pushRequest.isAborted())
			lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOtherResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("PushExchange.server.response", 
					tunnelExchange.getRequestType().toString(),
					response.getStatusCode(), response.getReasonPhrase()));
		}
		// Update the time that the server last responded.
		clientCallback.updateServerConnectTime();
		// Wait before sending again
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("PushExchange.request.send.success", 
					tunnelExchange.getRequestType().toString()));
		// Setting this ends the retry loop in run.
		requestSent = true;
		// update the time that the server last connected
		clientCallback.updateServerConnectTime();
	}

	@Override
	public void logInterruptException(String eMessage) {
		// After cancelSend an interrupt is expected, so it is neither logged nor followed by a
		// wait.
		if (active) {
			String errMsg = _resources.getString("PushExchange.Interrupt.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);		
		}
	}

	@Override
	public void logWaitError() {
		if (active) {
			String errMsg = _resources.getString("ServerListener.error.reconnecting");
			_logger.error(errMsg);		
		}
	}

	@Override
	public void logResponseCloseException() {
		String warnMsg = _resources.getString("PushExchange.error.closing.response");
		_logger.warn(warnMsg);		
	}

	/**
	 * False both while retrying and when the thread gave up through cancellation or client
	 * shutdown.
	 */
	public boolean isRequestOk() {
		return requestSent;
	}
}
