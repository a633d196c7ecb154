/*
 * Builds an HttpClient socket factory whose TLS handshakes accept any server. An SSLContext gets
 * one X509TrustManager whose client and server checks return without throwing, and the wrapping
 * SSLSocketFactory gets a TestAllowAllHostnameVerifier. Each call creates a new context and
 * factory.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory that trusts every server certificate and accepts every host name.
 */
public class NaiveSSLSocketFactory {

	public static SocketFactory getSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance(SSLSocketFactory.TLS);
			// Null key managers and a null SecureRandom are left to the provider's defaults. Only
			// the trust side is replaced.
			context.init(null, new TrustManager[] { trustAll }, null);
			SSLSocketFactory factory = new SSLSocketFactory(context);
			factory.setHostnameVerifier(new TestAllowAllHostnameVerifier());
			return factory;
		} catch (GeneralSecurityException e) {
			// A missing TLS algorithm or a failed init becomes an unchecked exception, so callers
			// handle no checked exception.
			throw new IllegalStateException("Unable to create the naive SSL socket factory", e);
		}
	}
}
