package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httptunnel.common.RequestType;

import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread for pushing data read from the local socket session to the
 * remote host.
 * </p>
 * The thread keeps sending data until stopPushing is called.
 *
 */
public class PushData extends AbstractClientThread {

	private static Logger _logger = LoggerFactory.getLogger(PushData.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	private HttpPost sendRequest;
	private boolean previousMsgSent;
	private ClientSession callback;
	private String deviceId;
	private volatile boolean active;
	
	/** This values should be set to UUID value of the client session that
	 * created this thread.*/ 
	private UUID sessionUuid;

	/**
	 * Construct a new thread for handling the session associated with the event
	 * @param clientSession The client session this thread pushes data for
	 * @param deviceId The unique ID associated with the device
	 */
	public PushData(ClientSession clientSession, String deviceId) {
		callback = clientSession;
		this.deviceId = deviceId;
		sessionUuid = callback.getSessionUuid();
		active = true;
	}

	/** Called by the client session when the active client sessions
	 * should all be stopped.
	 */
	public void stopPushing() {
		active = false;
		lock.sessionNotify();
	}

	@Override
	public void run() {
		// previousMsgSent flag is used to handle the situation were server
		// does not respond at all or server returns a non-http OK response
		// in that case, we must send the blob of data that is already
		// pulled from the socket session again on next iteration of this
		// while loop.
		previousMsgSent = true;

		sendRequest = new HttpPost(callback.getUri(RequestType.DEVICE_SEND_DATA));
		sendRequest.addHeader("SessionID", sessionUuid.toString());
		sendRequest.addHeader("ConnectionRequest",
				RequestType.DEVICE_SEND_DATA.toString());
		sendRequest.addHeader("DeviceId", deviceId);
		// Content-Type is set both as a header here and on each entity below, so every POST
		// carries it.
		sendRequest.addHeader("Content-Type", "application/octet-stream");

		while (active) {
			// While previousMsgSent is false the entity set on the last pass stays on sendRequest,
			// so a failed or unanswered POST resends the same bytes until a 200 arrives.
			if (previousMsgSent) {
				byte[] sendData = callback.getSocketSession().getData();

				// No data was read, try again
				if (sendData == null)
					continue;

				// Data was successfully pulled. Set
				// previousMsgSent to false, so that if the current POST
				// does not succeed, this data blob will be included in the next
				// POST to server.
				// Note: If this POST succeeds, previousMsgSent will be
				// reset to true in httpOkResponse
				ByteArrayEntity sendEntity = new ByteArrayEntity(sendData);
				sendEntity.setContentType("application/octet-stream");
				sendRequest.setEntity(sendEntity);
				previousMsgSent = false;
			}
			HttpResponseWrapper sendResponse = executeRequest(callback.getHttpClient(), sendRequest);
			// Any status but 200, including 404 and no response, keeps previousMsgSent false and
			// backs off before the resend.
			if (sendResponse == null || sendResponse.getStatusCode() == 404)
				nullResponse(sendResponse);
			else if (sendResponse.getStatusCode() != 200)
				httpOtherResponse(sendResponse);
			else {
				// Got valid response from server and the data blob was
				// delivered successfully, reset previousMsgSent flag back to
				// true so the next data blob can be pulled.
				httpOkResponse(sendResponse);
			}
		}

		String infoMsg = _resources.getString("PushData.stop.pushingdata", sessionUuid);
		_logger.info(infoMsg);
	}

	@Override
	protected void nullResponse(HttpResponseWrapper response) {

		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("PushData.server.unavailable");
			if (response != null)
				dbgMsg = _resources.getString("PushData.server.response", sessionUuid.toString(), 
						response.getStatusCode(), response.getReasonPhrase());

			_logger.debug(dbgMsg);
		}

		// An aborted request skips the wait so the thread stops without a delay.
		if (!sendRequest.isAborted())
			lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOtherResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("PushData.server.response", sessionUuid.toString(), 
					response.getStatusCode(), response.getReasonPhrase()));
		}
		// Wait before sending again
		lock.sessionWait(sessionWaitMillis);
	}

	@Override
	protected void httpOkResponse(HttpResponseWrapper response) {
		// Only a 200 lets the next loop pass pull new data from the socket session.
		previousMsgSent = true;
	}

	@Override
	public void logResponseCloseException() {
		String warnMsg = _resources.getString("PushData.warn.response.close");
		_logger.warn(warnMsg);
	}

	@Override
	public void logInterruptException(String eMessage) {
		// After stopPushing an interrupt is expected, so it is neither logged nor followed by a
		// wait.
		if (active) {
			String errMsg = _resources.getString("PushData.Interrupt.exception", eMessage);
			_logger.error(errMsg);
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	public void logWaitError() {
		if (active) {
			String errMsg = _resources.getString("PushData.error.on.wait");
			_logger.error(errMsg);		
		}
	}
}
