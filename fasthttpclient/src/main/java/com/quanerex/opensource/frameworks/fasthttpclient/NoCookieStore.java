/*
 * A cookie store that keeps nothing: getCookies always returns a new empty list, and adding,
 * clearing or expiring cookies only logs a fatal-level message, so no cookie is kept or sent.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;

public class NoCookieStore implements CookieStore {

	Logger log=Logger.getLogger(getClass());
	
	public void addCookie(Cookie cookie) {
		if(log!=null){
			log.fatal("Error, no cookies allowed addCookie().");
		}
	}

	public void clear() {
		if(log!=null){
			log.fatal("Error, no cookies allowed clear().");
		}
	}

	public boolean clearExpired(Date date) {
		if(log!=null){
			log.fatal("Error, no cookies allowed clearExpired().");
		}
		return false;
	}

	public List<Cookie> getCookies() {
		return new ArrayList<Cookie>(0);
	}

}
