/*
 * Runs KeepAliveCheck's main against a small raw-socket HTTP server on loopback and counts the
 * success lines it prints. runCheck writes the properties file the main reads, and printedBy
 * captures System.out. startServer chooses whether the server keeps or closes each connection.
 * stopServer closes the socket after each test, which ends the accept loop.
 */
package com.quanerex.opensource.frameworks.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeepAliveCheckTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServerSocket server;

	@After
	public void stopServer() throws IOException
	{
		server.close();
	}

	@Test
	public void everyRoundOfATestsListWithSpacesKeepsTheConnection() throws Exception
	{
		int port = startServer( true );
		for( String uri : new String[] { "/length", "/chunked" } )
		{
			String output = runCheck( port, uri );
			// TESTS lists three entries, so three lines of ten successes out of ten are expected
			// for each URI, under both body framings.
			assertEquals( output, 3, output.split( "succeded in: \\[10\\] of \\[10\\]" ).length - 1 );
		}
	}

	@Test
	public void aServerThatClosesTheConnectionCountsFewerSuccesses() throws Exception
	{
		String output = runCheck( startServer( false ), "/length" );
		// Closing after the first response leaves only one of the ten requests answered.
		assertTrue( output, output.contains( "succeded in: [1] of [10]" ) );
	}

	private String runCheck( int port, String uri ) throws Exception
	{
		File properties = folder.newFile();
		// The spaces after the commas in TESTS check that the list is still read as three entries.
		String text = "URI=" + uri + "\nHOST=127.0.0.1\nPORT=" + port + "\nREQUESTHOST=test.example\nTESTS=1, 2, 3\n";
		OutputStream os = new FileOutputStream( properties );
		os.write( text.getBytes( "ISO-8859-1" ) );
		os.close();
		return printedBy( KeepAliveCheck.class, properties.getPath() );
	}

	/**
	 * What the main method of the class prints to System.out.
	 */
	static String printedBy( Class<?> mainClass, String... args ) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut( new PrintStream( printed, true ) );
		try
		{
			// The (Object) cast passes args as the single String[] parameter instead of spreading
			// it as varargs. The target is null because main is static.
			mainClass.getMethod( "main", String[].class ).invoke( null, (Object) args );
		}
		finally
		{
			// Restored in finally so a throwing main does not leave System.out redirected for
			// later tests.
			System.setOut( out );
		}
		return printed.toString();
	}

	/**
	 * Answers /chunked with a chunked body and any other URI with a Content-Length, on the same
	 * connection when keepAlive, else closing it after one response.
	 */
	private int startServer( final boolean keepAlive ) throws IOException
	{
		server = new ServerSocket( 0, 50, InetAddress.getByName( "127.0.0.1" ) );
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					// Blocks in accept until stopServer closes the socket. The IOException that
					// follows ends the thread.
					while( true )
						answer( server.accept(), keepAlive );
				}
				catch( IOException closed )
				{
				}
			}
		};
		thread.setDaemon( true );
		thread.start();
		return server.getLocalPort();
	}

	private static void answer( Socket s, boolean keepAlive ) throws IOException
	{
		try
		{
			BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), "ISO-8859-1" ) );
			String requestLine;
			while( (requestLine = in.readLine()) != null )
			{
				String line;
				// Skips headers up to the blank line; requests are taken to have no body.
				while( (line = in.readLine()) != null && line.length() > 0 )
					;
				// The chunked body, 5 bytes "hello" plus 6 bytes " world", holds the same 11 bytes
				// the Content-Length response sends.
				String response = requestLine.startsWith( "GET /chunked " )
						? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"
						: "HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\nhello world";
				s.getOutputStream().write( response.getBytes( "ISO-8859-1" ) );
				// Without keep-alive the loop stops after one response, and finally closes the
				// socket.
				if( !keepAlive )
					break;
			}
		}
		finally
		{
			s.close();
		}
	}
}
