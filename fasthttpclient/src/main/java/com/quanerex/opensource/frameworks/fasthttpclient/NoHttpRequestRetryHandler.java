/*
 * Lets HttpClient resend a request after an IOException as long as the execution count does not
 * exceed the limit given to the constructor.
 */
package com.quanerex.opensource.frameworks.fasthttpclient;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class NoHttpRequestRetryHandler implements HttpRequestRetryHandler {

	Logger log=Logger.getLogger(this.getClass());

	int trysNumber=0;
	
	public NoHttpRequestRetryHandler(int trysNumber) {
		this.trysNumber=trysNumber;
	}
	
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		// With a limit of 3, failures on attempts 1 to 3 are retried and a failure on attempt 4 is
		// final; a limit of 0 never retries.
		if(executionCount>trysNumber){
			if(log!=null){
				log.error("Execution count excedeed:["+executionCount+"] max is["+trysNumber+"] context:["+context+"]",exception);
			}
			return false;
		}else{
			if(log!=null){
				log.warn("Retrying ["+executionCount+"] nested exception is:",exception);
			}		
			return true;
		}
	}

}
