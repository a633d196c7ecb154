/*
 * Measures whether an HTTP server keeps one TCP connection usable across several requests sent
 * with pauses between them. main loads a properties file, builds one KeepAliveCheck that holds the
 * fixed request bytes, and calls runTest once per delay listed in TESTS, in order. Each runTest
 * runs a Test on the calling thread. The Test opens one socket and sends the same request up to 10
 * times over it, reading each response fully through the status-line, header and body parsers so
 * the next response starts at the right stream position. The number of requests that completed
 * before the first exception is printed for each delay.
 */
package com.quanerex.opensource.frameworks.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Using Sockets to check High LEvel Load Balancing Cluster KeepAlive
 */
public class KeepAliveCheck
{
	/**
	 * Builds the request once, and every Test reuses these bytes. declaredHost goes in the host
	 * header and may differ from the host actually connected to; keepAlive is sent as the
	 * Keep-Alive header value.
	 */
	public KeepAliveCheck(String host, int port, String uri, int keepAlive, String declaredHost, boolean debug,
			long checks)
	{
		this.host = host;
		this.port = port;
		this.debug = debug;
		this.checks = checks;

		String sReq = "GET " + uri + " HTTP/1.1\n" + "host:" + declaredHost + "\n" + "Keep-Alive: " + keepAlive + "\n\n";

		System.out.println("HTTP REQUEST:");
		System.out.println("---------------------------------");
		System.out.println(sReq);
		System.out.println("---------------------------------");

		// Encoded with the platform default charset.
		this.request = sReq.getBytes();

		System.out.println("Request size in bytes:" + request.length);
	}
	
	/**
	 * Calls run directly, so the test blocks the caller until all requests end or one fails; the
	 * printed total of 10 matches the fixed loop count in Test.run.
	 */
	public void runTest( long between )
	{
		Test t = new Test( between );
		t.run();
		System.out.println("With ["+between+"]ms spaece between requests i succeded in: ["+t.successfullRequests+"] of [10] requests" );
	}
	
	/**
	 * One connection's worth of requests; runTest reads successfullRequests after run returns.
	 */
	public class Test implements Runnable
	{
		long timeBetween;
		public int successfullRequests;

		public Test (long timeBetween)
		{
			this.timeBetween = timeBetween;
		}
		
		@Override
		public void run()
		{
			Socket s;
			OutputStream os;
			BufferedReader reader;
			try
			{
				// On any setup failure run returns early and successfullRequests stays 0.
				s = new Socket( host, port );
				// A read that waits over 10 seconds throws SocketTimeoutException, which ends the
				// request loop below.
				s.setSoTimeout( 10000 );
				s.setKeepAlive( true );
				s.setTcpNoDelay( true );
				os = s.getOutputStream();
				// ISO-8859-1 maps each byte to one char of equal value, so body lengths can be
				// counted in chars and readResponse can cast the chars back to bytes without loss.
				reader = new BufferedReader(new InputStreamReader(s.getInputStream(), Charset.forName("ISO-8859-1")));
			}catch(Exception e){e.printStackTrace();return ;}
			
			if( debug )
				System.out.println("Connection established.");
			

			// All requests share the one socket and reader, so each response must be consumed
			// exactly to its end; leftover or over-read bytes would shift where the next status
			// line is read.
			for( int i = 0; i < 10; i++ )
			{
				try
				{
					if( debug )
						System.out.println("Sending request.");
	
					os.write(request);
					os.flush();
	
					if( debug )
						System.out.println("Request sent.");
	
					int status = getResponseCode( reader );
	
					if( debug )
						System.out.println("Response recieved HTTP Status:" + status );
	
					// A non-200 status only prints a warning; the request still counts as a
					// success.
					if( status != 200 )
					{
						System.err.println("Warning! error status = [" + status + "]");
					}
	
					HashMap<String, String> headers = getHeaders( reader );
					if( debug )
						System.out.println("Headers:[" + headers + "]");
	
					if( isChunked( headers ) )
					{
						if( debug )
							System.out.println("is chunked!");
						int toRead;
						// A size of 0 marks the last chunk and ends the loop.
						while( (toRead = getChunkBytes( reader )) > 0 )
						{
							if( debug )
								System.out.println("Reading chunk [" + toRead + "]");
							byte[] content = readResponse( reader, toRead );
	
							if( debug )
								System.out.println("Readed [" + new String( content ) + "]");
						}
	
						if( debug )
							System.out.println("Read finished:" + status );
	
						// Consumes the empty line after the zero-size chunk so the next response
						// starts at its status line; trailer headers are not expected here.
						reader.readLine(); // ignore
					}
					else
					{
						// Throws when the header is absent, so a response that is neither chunked
						// nor has a Content-Length ends the loop.
						int contentLenght = getContentLenght( headers );
	
						if( debug )
							System.out.println("Content length:" + contentLenght );
	
						if( contentLenght > 0 )
						{
							if( debug )
								System.out.println("Starting to read:" + contentLenght + "bytes" );
							byte[] content = readResponse( reader, contentLenght );
	
							if( debug )
								System.out.println("Readed [" + new String( content ) + "]");
						}
	
						if( debug )
							System.out.println("Read finished:" + status );
					}
					
					if (debug)
						System.out.println("Reading ended.");
					successfullRequests++;
					System.out.print(".");
					
					// The pause also follows the last request.
					Thread.sleep( timeBetween );
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
					// Stops at the first failure, so the count is the number of consecutive
					// successes from the start.
					break;
				}
			}

			try
			{
				s.close();
			}
			catch( IOException e )
			{
				System.err.println("Error closing socket.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connection settings shared by every Test this instance creates, read through the enclosing
	 * object.
	 */
	boolean debug = false;
	String host;
	int port;
	byte[] request;
	long checks;
	

	/**
	 * The chunk data read by readResponse leaves its trailing line end, which shows up here as an
	 * empty line before the next size line; skipping one empty line handles that. The size is hex,
	 * e.g. "1a" gives 26.
	 */
	private int getChunkBytes( BufferedReader reader ) throws IOException
	{
		// now the chunk size, in hexa (YES IM NOT USING ANYTHING I PARSED BEFORE, AND I'M NOT HANDLING ANY PARAM!)
		String chunkSizeHexa = reader.readLine();
		
		if( chunkSizeHexa.length() == 0 )
			chunkSizeHexa = reader.readLine();
		
		return Integer.parseInt( chunkSizeHexa, 16 );
	}

	/**
	 * Parses the status line: for "HTTP/1.1 200 OK" the part before the first space is "HTTP/1.1"
	 * and the rest is "200 OK", and the text up to the next space, "200", is returned. A line with
	 * no reason phrase, such as "HTTP/1.1 404", returns the whole remainder. A closed stream (null
	 * line), a missing space or a version not starting with "HTTP/1." throws.
	 */
	private int getResponseCode( BufferedReader reader ) throws Exception
	{
		String httpLine = reader.readLine();

		if( httpLine == null )
			throw new Exception("No hay Header http");

		int i = httpLine.indexOf( ' ' );

		if( i < 0 )
			throw new Exception("Header http invalido [" + httpLine + "]");

		String http = httpLine.substring( 0, i );

		if( !http.startsWith("HTTP/1.") )
			throw new Exception("Header http invalido [" + httpLine + "]");

		String codeAndDesc = httpLine.substring( i + 1 );
		i = codeAndDesc.indexOf( ' ' );
		String sCode;

		if( i > 0 )
			sCode = codeAndDesc.substring( 0, i );
		else
			sCode = codeAndDesc;

		return Integer.parseInt( sCode.trim() );
	}

	/**
	 * Reads header lines up to the empty line that ends them, or to end of stream. Lines without a
	 * colon are skipped. Names keep their case, so later lookups must use the exact spelling, and
	 * a repeated name keeps its last value. Any failure is rethrown wrapped.
	 */
	protected HashMap<String, String> getHeaders( BufferedReader r ) throws Exception
	{
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String line;
			while((line = r.readLine()) != null && line.length() != 0)
			{
				int i = line.indexOf(':');
				if( i < 0 )
					continue;

				String name = line.substring(0, i);
				// The value is trimmed: "Content-Length: 12" and "Content-Length:12" give "12".
				String value = line.substring(i + 1).trim();
				map.put( name, value );
			}

			return map;
		}
		catch( Exception e )
		{
			throw new Exception("Error al obtener headers", e);
		}
	}

	/**
	 * Reads exactly length chars, looping because one read may return fewer; for example, 100
	 * requested could arrive as 60 then 40. At end of stream read returns -1, which leads to an
	 * exception. Each char is then narrowed to a byte, which is exact under the ISO-8859-1 reader.
	 */
	private byte[] readResponse( BufferedReader r, int length ) throws IOException
	{
		char[] buffer = new char[length];
		int l = 0;
		do
		{
			int toRead = length - l;

			if( debug )
				System.out.println("Trying to read [" + toRead + "]");

			int readed = r.read( buffer, l, toRead);

			l += readed;

			if( debug )
				System.out.println("----------  This Loop [" + readed + "] All readed [" + l + "] Total [" + length + "] ----------------\n>"
						+ new String( Arrays.copyOfRange( buffer, l-readed, l) ) + "<\n^^^^^^^^^^^^ This Loop [" + readed + "] All readed [" + l + "] Total [" + length + "] ^^^^^^^^^^^^^^\n" );

			if( readed < 0 )
				throw new IllegalStateException("Readed is negative [" + readed + "]");

		}while (l < length );

		if( debug )
			System.out.println("Read complete!");

		byte[] ret = new byte[length];

		for( int i = 0; i < ret.length; i++ )
			ret[i] = (byte) buffer[i];

		return ret;

	}

	/**
	 * Exact, case-sensitive match, so a value such as "gzip, chunked" is treated as not chunked.
	 */
	public boolean isChunked( Map<String, String> headers ) throws Exception
	{
		String transfer = headers.get("Transfer-Encoding");

		if( transfer == null )
			return false;

		return "chunked".equals( transfer );
	}

	/**
	 * A missing header throws the plain Exception directly, since only NumberFormatException is
	 * wrapped with the header dump.
	 */
	public int getContentLenght( Map<String, String> headers ) throws Exception
	{
		String cLen = headers.get("Content-Length");

		try
		{
			if( cLen == null )
				throw new Exception("No content length specified");

			return Integer.parseInt( cLen );
		}
		catch( NumberFormatException e )
		{
			throw new Exception("Numero invalido:[" + cLen + "] headers:[" + headers + "]", e);
		}
	}

	/**
	 * Prints usage and exits with -1 when no properties file path is given.
	 */
	public static void main( String[] args )
	{
		if( args.length < 1 )
		{
			System.err.println("Use java -jar keepAlive.jar <propertiesfile>");
			System.err.println();
			System.err.println("Sample properties file:");
			System.err.println();
			System.err.println("URI=/questions/search?item_id=MLA94230290");
			System.err.println("KEEPALIVE= 300");
			System.err.println("HOST=internal.service.example");
			System.err.println("PORT=80");
			System.err.println("REQUESTHOST=internal.service.example");
			System.err.println("TESTS=100,1000,5000,10000");
			System.err.println("DEBUG=False");
			System.exit(-1);
		}

		Properties p = new Properties();
		System.out.println("Reading properties from [" + args[0] + "]");

		try( FileInputStream in = new FileInputStream( new File( args[0] ) ) )
		{
			// A file that cannot be read ends the program. For keys the file lacks, the defaults
			// below apply, and HOST, URI and REQUESTHOST stay null.
			p.load( in );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.exit(-1);
		}

		String uri = p.getProperty("URI");
		int keepAlive = Integer.parseInt( p.getProperty("KEEPALIVE", "300") );
		String host = p.getProperty("HOST");
		String requestHost = p.getProperty("REQUESTHOST");
		int port = Integer.parseInt( p.getProperty("PORT", "80") );
		// TESTS is a comma-separated list of pauses in milliseconds; each entry runs one test, in
		// order.
		String tests = p.getProperty("TESTS", "10, 100, 1000, 10000, 20000, 30000");
		boolean debug = Boolean.parseBoolean( p.getProperty("DEBUG", "false") );
		int checks = Integer.parseInt( p.getProperty("CHECKS", "10") );

		System.out.println();
		System.out.println("Using configuration:");
		System.out.println("----- ------------- ");
		System.out.println("URI=" + uri);
		System.out.println("KEEPALIVE=" + keepAlive);
		System.out.println("HOST=" + host);
		System.out.println("PORT=" + port);
		System.out.println("REQUESTHOST=" + requestHost);
		System.out.println("TESTS=" + tests);
		System.out.println("DEBUG=" + debug);
		System.out.println("CHECKS=" + checks);
		System.out.println();
		
		// Prints the request as a side effect.
		KeepAliveCheck h = new KeepAliveCheck( host, port, uri, keepAlive, requestHost, debug, checks );
		
		System.out.println( "System charset:" + Charset.defaultCharset().displayName() );
		System.out.println();
		System.out.println( "Starting tests..." );
		System.out.println( "-----------------" );
		
		StringTokenizer strTok = new StringTokenizer( tests, "," );
		
		while( strTok.hasMoreTokens() )
		{
		  // trim allows spaces after commas, as in the default; a non-numeric entry throws
		  // NumberFormatException and stops the remaining tests.
		  int between = Integer.parseInt( strTok.nextToken().trim() );
		  h.runTest( between );
		}
		
		System.out.println();
	}
}
