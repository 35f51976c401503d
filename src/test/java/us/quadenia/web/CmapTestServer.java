/*
 * Starts the webapp once per JVM in an embedded Jetty and lets tests send raw HTTP requests or web
 * service calls to it. getBase does the setup lazily and caches the base URL: it picks a free
 * port, sets the store's system properties, then starts the server and a shared HttpClient. send
 * always calls getBase first, so the client exists before it is used.
 */
package us.quadenia.web;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

// The webapp as deployed, at /cmap in an embedded Jetty on a free port, over a temporary store
public class CmapTestServer
{
	private static HttpClient client;
	private static String base;
	public static synchronized String getBase()
		throws Exception
	{
		if( base == null )
		{
			int port;
			// Port 0 asks the OS for a free port; the socket closes at the end of the try so Jetty
			// can bind that port.
			try( ServerSocket socket = new ServerSocket( 0 ) )
			{
				port = socket.getLocalPort();
			}
			// These are set before the server starts, so the webapp sees this host, a fresh empty
			// temporary store, and the name the tests expect as the root's title.
			System.setProperty( "cmap.host", "localhost:" + port );
			System.setProperty( "cmap.store", Files.createTempDirectory( "cmap-store" ).toString() );
			System.setProperty( "cmap.name", "Test store" );
			Server server = new Server( new InetSocketAddress( "localhost", port ) );
			// Adds annotation scanning ahead of the jetty-web.xml step, so annotated classes in
			// the webapp are found.
			Configuration.ClassList.setServerDefault( server ).addBefore( "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration" );
			WebAppContext webapp = new WebAppContext( "src/main/webapp", "/cmap" );
			webapp.setParentLoaderPriority( true );
			webapp.setAttribute( "org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$" );
			server.setHandler( webapp );
			server.start();
			client = new HttpClient();
			client.start();
			base = "http://localhost:" + port + "/cmap/";
		}
		return( base );
	}
	// Sends to a path under /cmap/; headers are given as name, value, name, value...
	public static ContentResponse send( String method, String path, String body, String... headers )
		throws Exception
	{
		String url = getBase() + path;
		Request request = client.newRequest( url ).method( method );
		if( body != null )
			request.content( new StringContentProvider( body ) );
		// An odd number of header strings throws ArrayIndexOutOfBoundsException.
		for( int i = 0; i < headers.length; i += 2 )
			request.header( headers[i], headers[i + 1] );
		return( request.send() );
	}
	// A web service operation called with plain XML: its answer, or its fault
	public static String call( String operation, String body )
		throws Exception
	{
		// The body is returned whatever the status, so a fault reaches the test as text.
		return( send( "POST", "services/CmapWebService/" + operation, body, "Content-Type", "application/xml" ).getContentAsString() );
	}
}
