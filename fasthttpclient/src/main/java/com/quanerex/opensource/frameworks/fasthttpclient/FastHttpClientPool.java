/*
 * Creates, validates and destroys FastHttpClient instances for the FixedResourcePool base class,
 * giving each new client the pool's timeouts, retry count, proxy and SSL choice. A client is
 * accepted only after a GET of baseUrl plus validationUri returns status 200. init builds that
 * request once. createResource keeps building fresh clients, waiting 5 seconds after each failure,
 * until one validates or the pool is finishing. Plain http sockets come from regularSocketFactory,
 * which counts successful and failed connects for getStatus.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import com.quanerex.opensource.frameworks.utilities.FixedResourcePool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class FastHttpClientPool extends FixedResourcePool<FastHttpClient> {

	/**
	 * Logs under FastHttpClient's logger name, not this class's.
	 */
	protected Logger log = Logger.getLogger(FastHttpClient.class);

	private int retryNumber=3;
	
	@Override
	public String toString() {
		return "FastHttpClientPool [" + getName() + "][" + validationUri + "]";
	}

	private boolean debug = false;
	private String proxyHost;
	private int proxyPort;
	private String validationUri;
	/**
	 * Built once by init and reused for every validation; before init it is null, and the
	 * exception this causes inside isResourceValid marks every client invalid.
	 */
	private HttpGet validationGet;
	private String baseUrl;
	private String virtualHost;
	private List<String> headers;
	/**
	 * Has no default here, so an unset 0 is copied to every client, replacing the client's 500 ms;
	 * a value of 0 means no read timeout.
	 */
	private int soTimeout;
	private int keepAlive;

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	private int connectionTimeout = 500;
	private boolean useNaiveSSLVerification = false;

	public boolean isUseNaiveSSLVerification() {
		return useNaiveSSLVerification;
	}

	public void setUseNaiveSSLVerification(boolean useNaiveSSLVerification) {
		this.useNaiveSSLVerification = useNaiveSSLVerification;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setValidationUri(String validationUri) {
		this.validationUri = validationUri;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@Override
	protected FastHttpClient createResource() {
		while (true) {
			FastHttpClient ret = new FastHttpClient(regularSocketFactory,
					getSSLSocketFactory());
			// These setters must run before ret.getParams() below, because that first call builds
			// the client's parameters from the values set here.
			ret.setSoTimeout(this.soTimeout);
			ret.setRetryNumber(retryNumber);
			ret.setConnectionTimeout(connectionTimeout);

			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				ret.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			if (isResourceValid(ret)) {
				return ret;
			} else {
				destroyResource(ret);
				try {
					if (!isFinishing()) {
						if (log != null) {
							this.log
									.error("Unable to create resource for ["
											+ this.getName()
											+ "] sleeping 5 seconds.");
						}
						Thread.sleep(5000);// TODO configurable
					}else{
						if (log != null) {
							this.log
									.debug("I was unable to create a resource and the pool is being destroyed, returning null.");
						}
						// Callers of createResource can therefore receive null once the pool is
						// finishing.
						return null;
					}
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged, and the loop goes on with a new
					// attempt.
					if (log != null) {
						this.log.debug("Interrupted sleep.", e);
					}
				}
			}
		}
	}

	private SocketFactory getSSLSocketFactory() {
		if (this.useNaiveSSLVerification) {
			return NaiveSSLSocketFactory.getSocketFactory();
		}
		return SSLSocketFactory.getSocketFactory();
	}

	@Override
	protected void destroyResource(FastHttpClient resource) {
		if (log != null) {
			log.debug("Pool:[" + this.getName() + "] is destroying client ("
					+ resource + ")");
		}
		resource.getConnectionManager().shutdown();
	}

	@Override
	protected boolean isResourceValid(FastHttpClient resource) {
		HttpResponse response = null;
		try {
			if (log != null) {
				log
						.debug("Trying to validate client with ["
								+ this.validationGet.getMethod()
								+ " "
								+ this.validationGet.getRequestLine()
										.getUri()
								+ " "
								+ this.validationGet.getRequestLine()
										.getProtocolVersion() + "] -> ["
								+ this.getBaseUrl() + this.validationUri + "]");
			}
			response = resource.execute(this.validationGet);

			// Any other code fails, including 204 and any 3xx, because NoRedirectHandler keeps
			// redirects from being followed.
			if (response.getStatusLine().getStatusCode() != 200) {
				if (log != null) {
					log
							.error("Status code is wrong for validation: ["
									+ response.getStatusLine()
											.getStatusCode() + "]");
				}
				return false;
			} else {
				if (log != null) {
					log.debug("Client validated OK.");
				}
				return true;
			}
		} catch (Exception e) {
			if (log != null) {
				log.error("Resource is invalid! [" + e.getMessage() + "]");
			}
			if (log != null) {
				log.debug("Resource is invalid!", e);
			}
			return false;
		} finally {
			// The entity is consumed so that the client's single connection is released for its
			// next request.
			if (response != null) {
				// responses such as 204 or 304 carry no entity
				if (response.getEntity() != null) {
					try {
						response.getEntity().consumeContent();
					} catch (IOException e) {
						if (log != null) {
							this.log
									.error("Error flushing validation content ["
											+ e.getMessage() + "]");
						}
						if (log != null) {
							this.log.debug("Error flushing validation content",
									e);
						}
						// A return inside finally replaces the try block's result, so a 200 whose
						// body cannot be drained still marks the client invalid.
						return false;
					}
				}
			}
		}
	}

	@Override
	public void init() {
		HttpGet httpGet = new HttpGet(this.getBaseUrl() + validationUri);
		if (this.getVirtualHost() != null) {
			// An explicit Host header is sent instead of the one HttpClient would derive from
			// baseUrl.
			httpGet.addHeader("Host", getVirtualHost());
		}
		// Assigned before super.init() runs, so any client validated during the base class setup
		// finds the request ready.
		this.validationGet = httpGet;
		super.init();
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public boolean isHttps() {
		if (this.baseUrl == null) {
			return false;
		}
		return this.baseUrl.startsWith("https");
	}

	private final AtomicLong connections = new AtomicLong();
	private final AtomicLong connectionErrors = new AtomicLong();
	
	public String getStatus() {
		// The counters cover only sockets from regularSocketFactory, which serves plain http, so
		// they are left out for https.
		if (this.isHttps()) {
			return "\n* Protocol............: https";
		} else {
			return "\n" +
					"* Protocol............: http\n" +
					"* Socket conns........:" + connections+"\n"+
					"* Socket con errors...:"+connectionErrors;
		}

	}

	public void setRetryNumber(int retryNumber) {
		this.retryNumber=retryNumber;
	}

	public int getRetryNumber() {
		return retryNumber;
	}
	
	/**
	 * Plain-socket factory shared by every client of this pool; as an inner class it updates the
	 * pool's connection counters.
	 */
	SocketFactory regularSocketFactory = new SocketFactory() {

		public Socket connectSocket(Socket sock, String host, int port,
				InetAddress localAddress, int localPort, HttpParams params)
				throws IOException, UnknownHostException,
				ConnectTimeoutException {

			try {
				if (log != null) {
					log.info("Connecting to:[" + host + ":" + port + "]...");
				}
				if (debug) {
					new Exception("Connection creation trace [" + getName()
							+ ":" + host + ":" + port + "]").printStackTrace();
				}
				if (host == null) {
					throw new IllegalArgumentException(
							"Target host may not be null.");
				}
				if (params == null) {
					throw new IllegalArgumentException(
							"Parameters may not be null.");
				}
				if (sock == null) {
					sock = createSocket();
				}
				// Binds locally only when an address or port is asked for; a negative port given
				// with an address becomes 0, so the system picks the port.
				if ((localAddress != null) || (localPort > 0)) {
					if (localPort < 0) {
						localPort = 0;
					}
					InetSocketAddress isa = new InetSocketAddress(localAddress,
							localPort);
					sock.bind(isa);
				}
				int timeout = HttpConnectionParams.getConnectionTimeout(params);
				// The host is resolved here; an unknown host leaves the address unresolved, and
				// the connect below then throws, which ends up wrapped as an IOException.
				InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
				try {
					sock.connect(remoteAddress, timeout);
					connections.incrementAndGet();
				} catch (SocketTimeoutException ex) {
					throw new ConnectTimeoutException("Connect to "
							+ remoteAddress + " timed out");
				}
				return sock;
			} catch (ConnectTimeoutException e) {
				connectionErrors.incrementAndGet();
				throw e;
			} catch (Exception e) {
				connectionErrors.incrementAndGet();
				throw new IOException("Error connecting to: [" + host + ":"
						+ port + "]", e);
			}
		}

		public Socket createSocket() throws IOException {
			return new Socket();
		}

		public boolean isSecure(Socket sock) throws IllegalArgumentException {
			return false;
		}

	};

	/**
	 * Command-line check with default pool settings; prints each path's status line and body, then
	 * the counters.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Use java " + FastHttpClientPool.class.getName()
					+ " <baseUrl> <validationUri> <path>...");
			System.exit(-1);
		}

		FastHttpClientPool pool = new FastHttpClientPool();
		pool.setName("example");
		pool.setBaseUrl(args[0]);
		pool.setValidationUri(args[1]);
		pool.init();

		FastHttpClient client = pool.getResource();
		try {
			for (int i = 2; i < args.length; i++) {
				HttpResponse response = client.execute(new HttpGet(pool.getBaseUrl() + args[i]));
				System.out.println(response.getStatusLine());
				if (response.getEntity() != null) {
					System.out.println(EntityUtils.toString(response.getEntity()));
				}
			}
		} finally {
			// The client goes back to the pool even when a request throws.
			pool.releaseResource(client);
		}
		System.out.println(pool.getStatus());
		pool.destroy();
	}

}
