/*
 * Turns off redirect following: isRedirectRequested always answers false, so a 3xx response
 * reaches the caller as is. HttpClient calls getLocationURI only after a redirect is requested, so
 * it just throws.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class NoRedirectHandler implements RedirectHandler {

	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		throw new ProtocolException("This sholdn't happen ["+response+"]");
	}

	public boolean isRedirectRequested(HttpResponse response,HttpContext context) {
		return false;
	}

}
