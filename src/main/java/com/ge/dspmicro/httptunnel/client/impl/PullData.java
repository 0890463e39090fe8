package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread for pulling data from the remote host and writing it to the
 * local socket session.
 * </p>
 * The thread keeps polling the server until stopPulling is called.
 *
 */
public class PullData extends AbstractClientThread {

	private static Logger _logger = LoggerFactory.getLogger(PullData.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	private HttpGet recRequest;
	private ClientSession callback;
	private String deviceId;
	private volatile boolean active;
	
	/** This values should be set to UUID value of the client session that
	 * created this thread.*/ 
	private UUID sessionUuid;

	/**
	 * Construct a new thread for handling the session associated with the event
	 * @param clientSession The client session this thread pulls data for
	 * @param deviceId The unique ID associated with the device
	 */
		public PullData(ClientSession clientSession, String deviceId) {
		callback = clientSession;
		this.deviceId = deviceId;
		sessionUuid = callback.getSessionUuid();
		active = true;
	}

	/** Called by the client session when the active client sessions
	 * should all be stopped.
	 */ 
	public void stopPulling() {
		// The notify wakes a thread blocked in sessionWait; the loop then rereads the flag.
		active = false;
		lock.sessionNotify();
	}

	@Override
	public void run() {
		// The request is built once and reused on every poll, so its headers are set only here;
		// the session ID header ties each poll to the client session that created this thread.
		recRequest = new HttpGet(callback.getUri(RequestType.DEVICE_RECEIVE_DATA));
		recRequest.addHeader("SessionID", sessionUuid.toString());
		recRequest.addHeader("ConnectionRequest",
				RequestType.DEVICE_RECEIVE_DATA.toString());
		recRequest.addHeader("DeviceId", deviceId);
		

		// Each branch either waits sessionWaitMillis or returns at once; 204 and 200 loop straight
		// back, so polling is paced by the server's response time on those codes.
		while (active) {
			HttpResponseWrapper recResponse = executeRequest(callback.getHttpClient(), recRequest);
			
			// A 404 is handled like no response at all: the server is treated as unavailable and
			// the loop backs off.
			if (recResponse == null || recResponse.getStatusCode() == 404)
				nullResponse(recResponse);
			else if (recResponse.getStatusCode() == 204)
				httpNoContentResponse(recResponse);
			else if (recResponse.getStatusCode() != 200)
				httpOtherResponse(recResponse);
			else {
				httpOkResponse(recResponse);
			}
		}

		String infoMsg = _resources.getString("PullData.stop.pullingdata", sessionUuid);
		_logger.info(infoMsg);
	}

	@Override
	protected void nullResponse(HttpResponseWrapper response) {

		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("PullData.server.unavailable");
			if (response != null)
				dbgMsg = _resources.getString("PullData.server.response", sessionUuid.toString(), 
						response.getStatusCode(), response.getReasonPhrase());

			_logger.debug(dbgMsg);
		}

		// An aborted request skips the wait so a stopping thread leaves the loop without a delay.
		if (!recRequest.isAborted())
			lock.sessionWait(sessionWaitMillis);
	}

	/**
	 * A 204 means no data is waiting; returning without a wait issues the next poll immediately.
	 */
	protected void httpNoContentResponse(HttpResponseWrapper response) {

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("PullData.server.response", sessionUuid.toString(), 
					response.getStatusCode(), response.getReasonPhrase()));
		}
		// No data available, continue back to top of while
	}

	@Override
	protected void httpOtherResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("PullData.server.response", sessionUuid.toString(), 
					response.getStatusCode(), response.getReasonPhrase()));
		}
		// Wait before polling again
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled())
			_logger.debug(_resources.getString("PullData.server.data.response", 
					sessionUuid.toString(), response.getContentAsBytes().length));

		// A failed write to the local socket is logged and the bytes are dropped; polling
		// continues and the server is not asked to resend.
		try {
			writeData(callback.getSocketSession(), response.getContentAsBytes());

		} catch (IOException e) {
			String errMsg = _resources.getString("PullData.error.response.data");
			_logger.error(errMsg);
		}
	}
	
	protected void writeData( SocketSession socketSession, byte[] content ) throws IOException {
		socketSession.writeOut(content);
	}

	@Override
	public void logResponseCloseException() {
		String warnMsg = _resources.getString("PullData.warn.response.close");
		_logger.warn(warnMsg);
	}

	@Override
	public void logInterruptException(String eMessage) {
		// Once stopPulling has run, an interrupt is the expected way out, so it is neither logged
		// nor followed by a wait.
		if (active) {
			String errMsg = _resources.getString("PullData.Interrupt.exception",  eMessage );
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logWaitError() {
		if (active) {
			String errMsg = _resources.getString("PullData.error.on.wait");
			_logger.error(errMsg);		
		}
	}
}
