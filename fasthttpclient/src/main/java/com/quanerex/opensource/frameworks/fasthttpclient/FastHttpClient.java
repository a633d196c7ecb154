/*
 * A DefaultHttpClient set up for one connection at a time. It keeps no cookies, follows no
 * redirects, and retries a request that fails with an IOException up to retryNumber times. It
 * opens http and https sockets through the two factories given to its constructor. The base class
 * builds its parameters, handlers and connection manager on demand through the overridden create
 * methods, which read these fields at that moment. So set timeouts, buffer size, TCP_NODELAY and
 * the retry count before the first getParams, getConnectionManager or execute call.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FastHttpClient extends DefaultHttpClient {

	/**
	 * Shared by all instances, so each client built through the public constructor takes the next
	 * ID, starting at 0, which toString shows.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger();

	private int instanceId;

	/**
	 * Socket timeout
	 */
	private int soTimeout = 500;

	/**
	 * Connection timeout
	 */
	private int connectionTimeout = 500;

	private SocketFactory socketFactory;
	private SocketFactory sslSocketFactory;
	
	/**
	 * Socket buffer size in bytes: 150*1024 = 153600.
	 */
	private int bufferSize = 150*1024;
	private int retryNumber = 0;
	
	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	private String virtualHost = null;

	public String getVirtualHost() {
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	private boolean tcpNoDelay = true;

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	private FastHttpClient() {
	}

	public FastHttpClient(SocketFactory socketFactory,
			SocketFactory sslSocketFactory) {
		this();
		this.instanceId = instanceCounter.getAndIncrement();
		this.socketFactory = socketFactory;
		this.sslSocketFactory=sslSocketFactory;
	}


	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@Override
	protected CookieStore createCookieStore() {
		return new NoCookieStore();
	};

	@Override
	protected RedirectHandler createRedirectHandler() {
		return new NoRedirectHandler();
	}

	@Override
	protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
		// The count is copied into the handler when it is built, so a later setRetryNumber call
		// does not reach a handler that already exists.
		return new NoHttpRequestRetryHandler(retryNumber);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("http", socketFactory, 80));

		registry.register(new Scheme("https", sslSocketFactory, 443));

		// Holds one connection, so a response entity must be consumed before the next request; the
		// getParams call here also builds the parameters if needed.
		return new SingleClientConnManager(getParams(), registry);
	}

	protected HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");

		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpConnectionParams.setTcpNoDelay(params, tcpNoDelay);

		HttpConnectionParams.setSocketBufferSize(params, bufferSize);

		// Both timeouts are in milliseconds; with the defaults, a connect or read taking over 500
		// ms fails.
		HttpConnectionParams.setSoTimeout(params, getSoTimeout());

		HttpConnectionParams.setConnectionTimeout(params,
				getConnectionTimeout());

		// Connections are not probed before reuse, which saves a read per request; one the server
		// already closed shows up as an IOException for the retry handler.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		return params;
	}
	
	public void setRetryNumber(int retryNumber) {
		this.retryNumber = retryNumber;
	}

	public int getRetryNumber() {
		return retryNumber;
	}

	@Override
	public String toString() {
		return "FastHttpClient ID:[" + instanceId + "]";
	}
}
