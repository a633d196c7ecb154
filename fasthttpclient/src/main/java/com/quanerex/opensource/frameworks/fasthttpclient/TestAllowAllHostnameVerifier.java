/*
 * A hostname verifier whose check accepts every host: verify returns normally whatever the
 * certificate names, after printing the host between banner lines to standard output.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import org.apache.http.conn.ssl.AbstractVerifier;

@SuppressWarnings("deprecation")
public class TestAllowAllHostnameVerifier extends AbstractVerifier {

	/**
	 * AbstractVerifier's other verify overloads end in this method, so no host name mismatch is
	 * ever reported.
	 */
	@Override
	public final void verify(final String host, final String[] cns,
			                 final String[] subjectAlts) {
		for(int x=0;x<3;x++){
			System.out.println("$$$$$$$$$$$$$*****************!!!!!!!!!!!!!!"+
					           "$$$$$$$$$$$$$*****************!!!!!!!!!!!!!!"+
					           "$$$$$$$$$$$$$*****************!!!!!!!!!!!!!!");
		}
		System.out.println("Host:" + host);
		for(int x=0;x<3;x++){
			System.out.println("$$$$$$$$$$$$$*****************!!!!!!!!!!!!!!"+
					           "$$$$$$$$$$$$$*****************!!!!!!!!!!!!!!"+
					           "$$$$$$$$$$$$$*****************!!!!!!!!!!!!!!");
		}
	}

	@Override
	public final String toString() {
		return "ALLOW_ALL";
	}
	
}
