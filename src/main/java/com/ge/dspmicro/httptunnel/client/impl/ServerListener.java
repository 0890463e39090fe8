package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httptunnel.common.RequestType;

import java.util.Date;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker thread for listening to server.
 * </p>
 * It polls the server with listen requests and creates or destroys
 * client sessions according to the server responses, until
 * stopListening is called.
 *
 */
public class ServerListener extends AbstractClientThread {

	private static Logger _logger = LoggerFactory.getLogger(ServerListener.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	private HttpGet listenRequest;
	private HttpTunnelClientImpl clientCallback;
	private String deviceId;
	/**
	 * volatile so stopListening from another thread is seen by the loop without relying on the
	 * notify.
	 */
	private volatile boolean active = true;

	/**
	 * Constructs a new thread for polling the server associated with the
	 * registered device.
	 *
	 * @param clientCb The callback associated with this poll
	 * @param deviceId Unique device ID associated with the system ID.
	 */
	public ServerListener( HttpTunnelClientImpl clientCb,
			String deviceId) {
		this.deviceId = deviceId;
		clientCallback = clientCb;		
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString( "ServerListener.started",
					clientCallback.getListenURI(RequestType.DEVICE_LISTEN) );
			_logger.debug(dbgMsg);
		}
	}

	/**
	 * Called by the client main thread when the thread should be stopped.
	 */
	public void stopListening() {
		active = false;
		lock.sessionNotify();
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.stopped", 
					clientCallback.getListenURI(RequestType.DEVICE_LISTEN) );
			_logger.debug(dbgMsg);
		}	}

	@Override
	public void run() {
		String listenUri = clientCallback.getListenURI(RequestType.DEVICE_LISTEN);
		listenRequest = new HttpGet( listenUri );
		listenRequest.addHeader("ConnectionRequest", RequestType.DEVICE_LISTEN.toString());
		listenRequest.addHeader("DeviceId", deviceId);

		// Main loop of the listener
		while (active) {
			if (_logger.isDebugEnabled()) {
				String dbgMsg = _resources.getString("ServerListener.send.listen.request", listenUri);
				_logger.debug(dbgMsg);
			}
			HttpResponseWrapper listenResponse = executeRequest(clientCallback.getHttpClient(), listenRequest );

			// Only a missing response or a 503 leaves the server connect time unchanged; every
			// other status counts as contact.
			if( listenResponse == null || listenResponse.getStatusCode() == 503 )
				nullResponse(listenResponse);
			else {
				// A 404 means the server no longer knows this device: all client sessions are
				// cleared and a reconnect is tried.
				if ( listenResponse.getStatusCode() == 404 )
					httpNotFoundResponse(listenResponse);
				else if (listenResponse.getStatusCode() != 200)
					httpOtherResponse(listenResponse);
				else
					httpOkResponse(listenResponse);
				// The server answered, so update the server connect time
				clientCallback.updateServerConnectTime();
			}
		}

		String infoMsg = _resources.getString("ServerListener.stop.server.listen");
		_logger.info(infoMsg);		
	}

	private void httpNotFoundResponse( 	HttpResponseWrapper listenResponse ) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("ServerListener.server.response", 
					listenResponse.getStatusCode(), listenResponse.getReasonPhrase() ));
		}
		// Reconnect, if possible
		clientCallback.clearClientSessions();
		// If the reconnect fails the whole client is destroyed, which is expected to stop this
		// listener as well.
		if (!clientCallback.serverConnect()) {
			_logger.warn(_resources.getString("ServerListener.reconnect.fail"));
			clientCallback.destroy();
		}
	}

	@Override
	protected void nullResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("PullData.server.unavailable");
			if (response != null)
				dbgMsg = _resources.getString("ServerListener.server.response",
						response.getStatusCode(), response.getReasonPhrase());

			_logger.debug(dbgMsg);
		}

		// An aborted request skips the wait so stopListening takes effect at once.
		if (!listenRequest.isAborted()) {
			Date currentTime = new Date();
			// Time since the server last answered, in milliseconds, used only for the debug log;
			// e.g. a last check at 10000 and now 25000 gives 15000.
			long timeDiff = currentTime.getTime() - clientCallback.getServerLastCheck().getTime();
			if (_logger.isDebugEnabled()) {
				_logger.debug( _resources.getString("ServerListener.inactive.server", timeDiff, clientCallback.getServerLastCheck() ));
			}
			lock.sessionWait(sessionWaitMillis);
		}
	}

	@Override
	protected void httpOtherResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.server.response",
					response.getStatusCode(), response.getReasonPhrase());
			_logger.debug(dbgMsg);
		}
		// Wait before listening again
		lock.sessionWait(sessionWaitMillis);
	}

	/**
	 * This method processes responses to the Listen request.
	 * There are currently 2 responses handled from the server.
	 * <p>
	 * The InitConnection response includes an HTTP header value for TunnelingProtocol.
	 * @param response The response object built on the received message from the server.
	 */
	@Override
	protected void httpOkResponse(HttpResponseWrapper response) {
		if (_logger.isDebugEnabled()) {
			_logger.debug( _resources.getString("ServerListener.server.response",
					response.getStatusCode(), response.getReasonPhrase()));
		}

		String serverResponse = null;
		UUID sessionUuid = null;

		// Get the HTTP headers used in the response
		for (Header header : response.getHeaders()) {
			if (header.getName().equalsIgnoreCase("ServerResponse"))
				serverResponse = header.getValue();
			if (header.getName().equalsIgnoreCase("SessionID"))
				sessionUuid = UUID.fromString(header.getValue());
		}

		// If no ServerResponse header came, serverResponse is null and is passed on as is.
		RequestType requestType = RequestType
				.getConnectionRequest(serverResponse);

		// Initiate a session if request was init connection request
		switch (requestType) {
		case INIT_SESSION :
			initConnection( response, sessionUuid, serverResponse );	
			break;
		case CLOSE_SESSION:
			closeConnection( response, sessionUuid, serverResponse );
			break;
		default:
			defaultCase();
		}
	}

	protected void initConnection( HttpResponseWrapper response, UUID sessionUuid, String serverResponse ) {
		// Get the tunneling protocol from the header
		String tunnelingProtocol = null;
		for (Header header : response.getHeaders()) 
			if (header.getName().equalsIgnoreCase("TunnelingProtocol")) {
				tunnelingProtocol = header.getValue();
				break;
			}	
		
		// Create the client session representation
		clientCallback.createClientSession( sessionUuid, tunnelingProtocol );

		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.server.good.response", 
					serverResponse, tunnelingProtocol);
			_logger.debug(dbgMsg);
		}		
	}
	
	protected void closeConnection( HttpResponseWrapper response, UUID sessionUuid, String serverResponse ) {
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerListener.server.close.connection", sessionUuid);
			_logger.debug(dbgMsg);
		}
		clientCallback.destroyClientSession(sessionUuid);
	}
	
	protected void defaultCase() {
		String errMsg = _resources.getString("ServerListener.server.unrecognized.response");
		_logger.error(errMsg);				
	}

	@Override
	public void logInterruptException(String eMessage) {
		// After stopListening an interrupt is expected, so it is neither logged nor followed by a
		// wait.
		if (active) {
			String errMsg = _resources.getString("ServerListener.Interrupt.exception",  eMessage);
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
		String warnMsg = _resources.getString("ServerListener.error.closing.response");
		_logger.warn(warnMsg);		
	}
}
