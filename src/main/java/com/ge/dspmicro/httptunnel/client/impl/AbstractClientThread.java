package com.ge.dspmicro.httptunnel.client.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The base of the client's worker threads: runs their requests and lets them wait between
 * tries.
 */
public abstract class AbstractClientThread extends Thread {

	/**
	 * One lock per thread; sessionNotify on it ends this thread's back-off wait early.
	 */
	protected final SessionLock lock = new SessionLock();
	/** The back-off between tries. */
	protected long sessionWaitMillis = 1000;

	/** A wait that sessionNotify ends early. */
	protected class SessionLock {

		public synchronized void sessionWait(long millis) {
			try {
				// wait can also return on a notify or a spurious wakeup, so callers cannot count
				// on the full time having passed.
				wait(millis);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and is only logged.
				logWaitError();
			}
		}

		public synchronized void sessionNotify() {
			notifyAll();
		}
	}

	/**
	 * Runs the request and closes its response.
	 *
	 * @return the response, or null when the request failed
	 */
	protected HttpResponseWrapper executeRequest(IHttpClient httpClient, HttpUriRequest request) {
		HttpResponse response = null;
		try {
			response = httpClient.execute(request);
			return new HttpResponseWrapper(response);
		} catch (InterruptedIOException e) {
			// InterruptedIOException is a subclass of IOException, so it must be caught first;
			// only this case is logged.
			logInterruptException(e.getMessage());
		} catch (IOException e) {
			// No response: the caller handles the null.
		} finally {
			// Closed in finally even after success, since the wrapper already holds its own copy
			// of the body.
			if (response instanceof Closeable) {
				try {
					((Closeable) response).close();
				} catch (IOException e) {
					logResponseCloseException();
				}
			}
		}
		// Reached only when execute or reading the body threw.
		return null;
	}

	protected abstract void nullResponse(HttpResponseWrapper response);

	protected abstract void httpOkResponse(HttpResponseWrapper response);

	protected abstract void httpOtherResponse(HttpResponseWrapper response);

	protected abstract void logInterruptException(String eMessage);

	protected abstract void logWaitError();

	protected abstract void logResponseCloseException();
}
