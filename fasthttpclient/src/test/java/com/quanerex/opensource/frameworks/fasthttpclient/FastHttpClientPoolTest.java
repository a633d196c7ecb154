/*
 * Tests FastHttpClientPool against a JDK HttpServer on a free loopback port, started before each
 * test and stopped after it. The handler that serve installs answers /validate with the next
 * queued status. It also records the Host header of validation requests and the Cookie header of
 * every request. Tests steer pool validation by queuing statuses and check what the clients sent
 * by reading the recorded fields. Each pool comes from pool(), which points validation at
 * /validate, and responses are read through get() as status plus body.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FastHttpClientPoolTest {

	/**
	 * A blocked getResource or a hung connection fails the test after 30 seconds instead of
	 * stalling the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String baseUrl;

	/** Statuses of the next validations; 200 once it is empty. */
	private final Queue<Integer> validationStatuses = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile. It holds
	 * the Host header of the latest /validate request.
	 */
	private volatile String validationHost;
	/**
	 * Cookie header of the most recent request of any path, or null when that request carried
	 * none.
	 */
	private volatile String lastCookie;

	@Before
	public void startServer() throws IOException {
		// Port 0 asks for a free port, and the real one is read back for baseUrl.
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void poolValidatesLendsTakesBackAndCountsConnections() throws Exception {
		FastHttpClientPool pool = pool(baseUrl);
		pool.setVirtualHost("virtual.example");
		pool.init();
		// By the end of init, a /validate request has reached the server with the virtual host as
		// its Host header.
		assertEquals("virtual.example", validationHost);

		FastHttpClient client = pool.getResource();
		assertEquals("200 body of /hello", get(client, baseUrl + "/hello"));
		pool.releaseResource(client);
		// The released client comes back as the next loan, so it passed validation and was not
		// replaced.
		assertSame(client, pool.getResource());
		assertTrue(pool.getStatus(), pool.getStatus().contains("* Socket conns........:1\n"));

		pool.destroy();
		assertTrue(pool.isFinishing());
	}

	@Test
	public void invalidClientIsReplacedOnReleaseUntilThePoolIsDestroyed() throws Exception {
		FastHttpClientPool pool = pool(baseUrl);
		pool.init();
		FastHttpClient client = pool.getResource();
		// The server's next /validate answer is 500, which isResourceValid must read as invalid.
		validationStatuses.add(500);
		assertFalse(pool.isResourceValid(client));

		// This status is read by the validation inside releaseResource, so the client is destroyed
		// and a replacement is created.
		validationStatuses.add(500);
		pool.releaseResource(client);
		FastHttpClient replacement = pool.getResource();
		assertNotSame(client, replacement);
		try {
			get(client, baseUrl + "/hello");
			fail("a replaced client is shut down");
		} catch (IllegalStateException expected) {
		}

		// once destroyed, a failed validation gives no new client and no retry
		pool.destroy();
		validationStatuses.add(500);
		validationStatuses.add(500);
		validationStatuses.add(500);
		pool.releaseResource(replacement);
		// One of the three queued 500s remains, so exactly two /validate requests reached the
		// server during this release.
		assertEquals(1, validationStatuses.size());
	}

	@Test
	public void clientsFollowNoRedirectAndSendNoCookieBack() throws Exception {
		FastHttpClientPool pool = pool(baseUrl);
		pool.init();
		FastHttpClient client = pool.getResource();
		// A 302 status with its own body shows the redirect to /hello was not followed.
		assertEquals("302 body of /redirect", get(client, baseUrl + "/redirect"));
		get(client, baseUrl + "/cookie");
		get(client, baseUrl + "/hello");
		// lastCookie is overwritten on each request, so null means the /hello request that
		// followed the Set-Cookie response carried no Cookie header.
		assertNull(lastCookie);
	}

	@Test
	public void clientRetriesAsManyTimesAsTheRetryNumber() throws Exception {
		// This loopback server accepts each connection and closes it at once, so every request
		// attempt ends without a response, and connections counts the attempts.
		final ServerSocket closing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger connections = new AtomicInteger();
		Thread thread = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = closing.accept();
						connections.incrementAndGet();
						s.close();
					}
				} catch (IOException closed) {
				}
			}
		};
		// The thread is a daemon so a thread blocked in accept cannot keep the JVM alive. Closing
		// the socket in finally ends its loop with an IOException.
		thread.setDaemon(true);
		thread.start();

		// The pool's base URL stays on the working server so validation succeeds. Only the request
		// below goes to the closing socket.
		FastHttpClientPool pool = pool(baseUrl);
		pool.setRetryNumber(2);
		pool.init();
		try {
			get(pool.getResource(), "http://127.0.0.1:" + closing.getLocalPort() + "/");
			fail("no response expected");
		} catch (IOException expected) {
		} finally {
			closing.close();
		}
		// One first attempt plus retryNumber 2 retries gives 3 connections.
		assertEquals(3, connections.get());
	}

	@Test
	public void naiveSSLPoolRunsRequestsOnASelfSignedServer() throws Exception {
		File keystore = new File(folder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=other.example",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(keystore), "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only the server's key managers are given; null trust managers and a null random source
		// fall back to the provider's defaults.
		context.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		serve(https);
		try {
			FastHttpClientPool pool = pool("https://127.0.0.1:" + https.getAddress().getPort());
			pool.setUseNaiveSSLVerification(true);
			pool.init();
			// The pool-built client reaches the self-signed server and gets the same text as over
			// plain HTTP.
			assertEquals("200 body of /hello", get(pool.getResource(), pool.getBaseUrl() + "/hello"));
			pool.destroy();
		} finally {
			// This server is separate from the field server, so stopServer would not stop it.
			https.stop(0);
		}
	}

	private static FastHttpClientPool pool(String baseUrl) {
		FastHttpClientPool pool = new FastHttpClientPool();
		pool.setName("test");
		pool.setBaseUrl(baseUrl);
		// Every test pool validates against /validate, the path the handler answers from
		// validationStatuses.
		pool.setValidationUri("/validate");
		return pool;
	}

	private static String get(FastHttpClient client, String url) throws IOException {
		HttpResponse response = client.execute(new HttpGet(url));
		// Yields text such as "200 body of /hello", after reading the whole entity into the
		// string.
		return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
	}

	/**
	 * /validate answers with the next validation status, /redirect with a 302 and /cookie sets a
	 * cookie; every body names its path.
	 */
	private <T extends HttpServer> T serve(T server) {
		// A context on "/" receives every path.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Recorded before the path checks, so it reflects every request, validations
				// included.
				lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
				int status = 200;
				if (path.equals("/validate")) {
					validationHost = exchange.getRequestHeaders().getFirst("Host");
					Integer next = validationStatuses.poll();
					// An empty queue polls null, which falls back to 200, so unscripted
					// validations pass.
					status = next == null ? 200 : next;
				} else if (path.equals("/redirect")) {
					exchange.getResponseHeaders().add("Location", "/hello");
					status = 302;
				} else if (path.equals("/cookie")) {
					exchange.getResponseHeaders().add("Set-Cookie", "session=1; Path=/");
				}
				// Path /hello gives the body "body of /hello". Its byte length is sent as the
				// fixed response length.
				byte[] body = ("body of " + path).getBytes("ISO-8859-1");
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
