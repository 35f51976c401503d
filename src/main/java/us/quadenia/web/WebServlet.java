/*
 * Serves read-only WebDAV and HTTP access to objects held by the Cmap server facade. Each request
 * is mapped to an object id, taken either from a query parameter or from looking up the path info
 * through CmapServerFacade. GET, HEAD and POST stream the object's bytes, honouring conditional
 * headers and byte ranges, or forward projects and whole cmaps to a JSP listing. PROPFIND hands
 * the parsed request body to PropHelper and writes its XML result with status 207, and OPTIONS
 * advertises the methods PropHelper allows. The other writing and locking methods answer 501, and
 * init sets buffer sizes and a shared static Context.
 */
package us.quadenia.web;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import us.quadenia.cmap.facade.CmapServerFacade;
import us.quadenia.commons.Context;
import us.quadenia.xml.XMLDeserializer;
import us.quadenia.xml.XMLElement;
import us.quadenia.xml.XMLSerializer;
import us.quadenia.xml.namespaces.List;
import us.quadenia.xml.namespaces.SimpleMetadata;
import us.quadenia.xml.namespaces.WebException;

public class WebServlet extends HttpServlet
{
	/**
	 * HTTP-date pattern with the English locale and the GMT zone set in the static block below, as
	 * used for the Last-Modified header.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
	static
	{
		DATE_FORMAT.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
	}
	/**
	 * A negative value formats the current time instead, so -1 yields now. The shared formatter is
	 * cloned on each call because SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	public static String formatDate( long value )
	{
		Date dt = new Date();
		if( value >= 0 )
			dt = new Date( value );
		return( ( (SimpleDateFormat)DATE_FORMAT.clone() ).format( dt ) );
	}
	/**
	 * Gates the console trace lines in PROPFIND and GET handling; the per-request method and URI
	 * line in service prints regardless.
	 */
	public static final boolean DEBUG = true;
	private static final long serialVersionUID = 6438182660524209491L;
	public static final int BUFFER_SIZE = 4096;
	/**
	 * Boundary string between parts of a multipart/byteranges response when a Range header asks
	 * for more than one range.
	 */
	public static final String MIME_SEPARATION = "WEBDAV_MIME_BOUNDARY";
	/**
	 * Only the names from PROPFIND to UNLOCK are tested in service; HEAD reaches doHead through
	 * HttpServlet's own dispatch.
	 */
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_PROPFIND = "PROPFIND";
	public static final String METHOD_PROPPATCH = "PROPPATCH";
	public static final String METHOD_MKCOL = "MKCOL";
	public static final String METHOD_COPY = "COPY";
	public static final String METHOD_MOVE = "MOVE";
	public static final String METHOD_LOCK = "LOCK";
	public static final String METHOD_UNLOCK = "UNLOCK";
	/**
	 * Size of the read buffer and of the BufferedInputStream wrapped around each resource stream;
	 * set by init, never below 256.
	 */
	private int input = 2048;
	/**
	 * Response buffer size requested before streaming; set by init, never below 256.
	 */
	private int output = 2048;
	public WebServlet()
	{
		super();
	}
	public void destroy()
	{
	}
	/**
	 * Sets the buffer sizes and the shared static Context; a missing or non-numeric init parameter
	 * leaves the 2048 default.
	 */
	public void init()
		throws ServletException
	{
		URL rootUrl = null;
		URL baseUrl = null;
		try
		{
			// A missing parameter gives parseInt a null, which throws NumberFormatException; the
			// catch keeps the default.
			input = Integer.parseInt( getServletConfig().getInitParameter( "input" ) );
		}
		catch( Throwable e )
		{
		}
		try
		{
			output = Integer.parseInt( getServletConfig().getInitParameter( "output" ) );
		}
		catch( Throwable e )
		{
		}
		// Clamps tiny or negative settings, so an init value of 100 becomes 256.
		if( input < 256 )
			input = 256;
		if( output < 256 )
			output = 256;
		try
		{
			String url = CmapServerFacade.getServerHostName();
			url = "http://" + url + "/" + getServletContext().getServletContextName() + "/root/";
			rootUrl = new URL( url );
			baseUrl = rootUrl;
			ctx = new Context( rootUrl, baseUrl );
		}
		catch( MalformedURLException e )
		{
			e.printStackTrace();
		}
	}
	/**
	 * HttpServlet.service only knows the standard methods, so the WebDAV extension names are
	 * matched here first by exact, case-sensitive comparison. Everything else goes to the
	 * superclass, which routes to the doGet, doHead, doPost, doPut, doDelete and doOptions
	 * overrides below.
	 */
	protected void service( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		String method = req.getMethod();
		System.out.println( method + ": " + req.getRequestURI() );
		if( method.equals( METHOD_PROPFIND ) )
			doPropfind( req, resp );
		else if( method.equals( METHOD_PROPPATCH ) )
			doProppatch( req, resp );
		else if( method.equals( METHOD_MKCOL ) )
			doMkcol( req, resp );
		else if( method.equals( METHOD_COPY ) )
			doCopy( req, resp );
		else if( method.equals( METHOD_MOVE ) )
			doMove( req, resp );
		else if( method.equals( METHOD_LOCK ) )
			doLock( req, resp );
		else if( method.equals( METHOD_UNLOCK ) )
			doUnlock( req, resp );
		else
			super.service( req, resp );
	}
	/**
	 * Static, so every instance of this servlet shares one Context; init and the static
	 * getContext() both write it.
	 */
	private static Context ctx = null;
	/**
	 * Lazy accessor for the shared Context. When init has not stored one, it builds one from the
	 * host name with a /root/ path that leaves out the context name, and returns null if that URL
	 * is malformed.
	 */
	public static Context getContext()
		throws MalformedURLException
	{
		if( ctx == null )
		{
			URL rootUrl = null;
			URL baseUrl = null;
			try
			{
				String url = CmapServerFacade.getServerHostName();
				url = "http://" + url + "/root/";
				rootUrl = new URL( url );
				baseUrl = rootUrl;
				ctx = new Context( rootUrl, baseUrl );
			}
			catch( MalformedURLException e )
			{
				e.printStackTrace();
			}
		}
		return( ctx );
	}
	protected Context getContext( HttpServletRequest req )
		throws MalformedURLException
	{
		StringBuffer path = req.getRequestURL();
		URL url = new URL( path.toString() );
		String baseURL = url.getProtocol() + "://" + url.getAuthority() + req.getContextPath() + req.getServletPath() + "/";
		if( !baseURL.endsWith( "/" ) )
			baseURL = baseURL + "/";
		URL baseUrl = new URL( baseURL );
		return( new Context( baseUrl, baseUrl ) );
	}
	/**
	 * Path info relative to the servlet mapping, with null or empty turned into "/" so the facade
	 * lookup always receives a path.
	 */
	protected String getPath( HttpServletRequest req )
	{
		String path = req.getPathInfo();
		if( path == null || path.equals( "" ) )
			path = "/";
		return( path );
	}
	protected void doGet( HttpServletRequest req, HttpServletResponse resp )
		throws IOException, ServletException
	{
		serveResource( req, resp, true );
	}
	protected void doHead( HttpServletRequest req, HttpServletResponse resp )
		throws IOException, ServletException
	{
		serveResource( req, resp, false );
	}
	/**
	 * POST is served exactly as GET, including the conditional-header checks that treat a non-GET
	 * method differently.
	 */
	protected void doPost( HttpServletRequest req, HttpServletResponse resp )
		throws IOException, ServletException
	{
		doGet( req, resp );
	}
	protected void doPut( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		resp.setStatus( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
	protected void doDelete( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		resp.setStatus( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
    /**
     * Advertises DAV compliance classes 1 and 2 and the Allow list that PropHelper computes for
     * the object.
     */
    protected void doOptions( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		String objectId = req.getParameter( Context.OBJECT_ID_QUERY_ELEMENT );
		String path = getPath( req );
		try
		{
			// A failed lookup only prints a trace, so objectId may still be null when
			// PropHelper.allowed is called.
			if( objectId == null )
				objectId = CmapServerFacade.getId( path );
		}
		catch( WebException e )
		{
			e.printStackTrace();
		}
		try
		{
			String methodsAllowed = PropHelper.allowed( objectId );
			resp.addHeader( "DAV", "1,2" );
			resp.addHeader( "Allow", methodsAllowed );
			resp.addHeader( "MS-Author-Via", "DAV" );
			System.out.println( "OPTIONS: Allow=" + methodsAllowed );
		}
		catch( WebException e )
		{
			resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
		}
	} // doOptions
    /**
     * Answers PROPFIND for the object named by the id parameter or the path, with an optional part
     * name. An unresolved object gives 404.
     */
    protected void doPropfind( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		String objectId = req.getParameter( Context.OBJECT_ID_QUERY_ELEMENT );
		String path = getPath( req );
		String partName = req.getParameter( Context.PART_NAME_QUERY_ELEMENT );
		Context ctx = getContext( req );
		try
		{
			if( objectId == null )
				objectId = CmapServerFacade.getId( path );
		}
		catch( WebException e )
		{
			e.printStackTrace();
		}
		if( objectId != null )
		{
			// Depth defaults to 2, meaning infinity, and any header value other than 0 or 1 also
			// yields 2.
			int depth = 2;
			String depthStr = req.getHeader( "Depth" );
			System.out.println( "PROPFIND: path=" + path );
			System.out.println( "PROPFIND: id=" + objectId );
			System.out.println( "PROPFIND: depth=" + depthStr );
			if( depthStr != null )
			{
				if( depthStr.equals( "0" ) )
					depth = 0;
				else if( depthStr.equals( "1" ) )
					depth = 1;
				else if( depthStr.equals( "infinity" ) )
					depth = 2;
			}
			XMLElement props = null;
			try
			{
				// The body is read only when its length is known and positive; with no body, or a
				// length of -1, props stays null for PropHelper. Lines are joined without their
				// line breaks before parsing.
				int len = req.getContentLength();
				if( len > 0 )
				{
					String line;
					BufferedReader in = req.getReader();
					line = in.readLine();
					StringBuffer buf = new StringBuffer();
					while( line != null )
					{
						buf.append( line );
						if( DEBUG )
							System.out.println( "PROPFIND: " + line );
						line = in.readLine();
					}
					props = XMLDeserializer.fromXML( new StringReader( buf.toString() ) );
				}
				XMLElement result = PropHelper.propFind( depth, ctx, objectId, partName, props );
				// 207 Multi-Status is set before serializing; a null result overrides it with 404.
				resp.setStatus( 207 );
				if( result != null )
					new XMLSerializer( false ).toXML( result, resp.getWriter() );
				else
					resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			}
			catch( WebException e )
			{
				e.printStackTrace();
				resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
			catch( XMLStreamException e )
			{
				e.printStackTrace();
				resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
			catch( FactoryConfigurationError e )
			{
				e.printStackTrace();
				resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
			catch( RuntimeException e )
			{
				e.printStackTrace();
				resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
		}
		else
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
	}
    protected void doProppatch( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
    protected void doMkcol( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		resp.setStatus( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
    protected void doCopy( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		resp.setStatus( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
    protected void doMove( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		resp.setStatus( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
    protected void doLock( HttpServletRequest req, HttpServletResponse resp )
    	throws ServletException, IOException
	{
		resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
    protected void doUnlock( HttpServletRequest req, HttpServletResponse resp )
	    throws ServletException, IOException
	{
		resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
	}
	/**
	 * Runs the four conditional checks in a fixed order and stops at the first failure. The
	 * failing check has already set the status or sent the error, so the caller only needs to
	 * return.
	 */
	protected boolean checkIfHeaders( HttpServletRequest req, HttpServletResponse resp, SimpleMetadata props )
		throws IOException
	{
		if( !checkIfMatch( req, resp, props ) )
			return( false );
		if( !checkIfModifiedSince( req, resp, props ) )
			return( false );
		if( !checkIfNoneMatch( req, resp, props ) )
			return( false );
		if( !checkIfUnmodifiedSince( req, resp, props ) )
			return( false );
		return( true );
	}
	/**
	 * Formats bytes as kilobytes with one decimal digit: 1536 gives 1 and 512/103 = 4, so "1.4
	 * KB". Since 1023/103 is 9 the fraction never exceeds one digit, and 50 bytes gives 0.0,
	 * raised to "0.1 KB".
	 */
	protected void displaySize( StringBuffer buf, int size )
	{
		int leftSide = size / 1024;
		int rightSide = ( size % 1024 ) / 103; // Makes 1 digit
		// Show at least 0.1 KB for a non-empty size
		if( leftSide == 0 && rightSide == 0 && size != 0 )
			rightSide = 1;
		buf.append( leftSide ).append( "." ).append( rightSide );
		buf.append( " KB" );
	}
	/**
	 * Shared by GET and HEAD, where content is true only for GET. Lookup failures only print a
	 * trace, leaving objectId or props null, which ends in 404 at the bottom.
	 */
	protected void serveResource( HttpServletRequest req, HttpServletResponse resp, boolean content )
		throws IOException, ServletException
	{
		String objectId = req.getParameter( Context.OBJECT_ID_QUERY_ELEMENT );
		String path = getPath( req );
		String partName = req.getParameter( Context.PART_NAME_QUERY_ELEMENT );
		Context ctx = getContext( req );
		SimpleMetadata props = null;
		try
		{
			if( objectId == null )
				objectId = CmapServerFacade.getId( path );
			if( objectId != null )
				props = CmapServerFacade.getMetadata( ctx, objectId, partName );
		}
		catch( WebException e )
		{
			e.printStackTrace();
		}
		if( objectId != null && props != null )
		{
			if( DEBUG )
			{
				System.out.println( "GET: path=" + path );
				System.out.println( "GET: id=" + objectId );
				System.out.println( "GET: partName=" + partName );
			}
			try
			{
				if( DEBUG )
					System.out.println( "GET: Permissions OK" );
				// Projects, and cmaps requested without a part name, are shown as a folder listing
				// rather than streamed.
				if( CmapServerFacade.isProject( props ) || ( CmapServerFacade.isCmap( props ) && partName == null ) )
				{
					if( DEBUG )
						System.out.println( "GET: RETURN FOLDER VIEW" );
					// For HEAD the listing is not built, so nothing is written and the default
					// status stands.
					if( content )
					{
						// Serve the directory browser
						List list = CmapServerFacade.getList( null, ctx, objectId );
						if( list != null )
						{
							// TOCView.jsp reads the element list and the metadata path from these
							// request attributes.
							req.setAttribute( "list", list.getElementList() );
							req.setAttribute( "path", CmapServerFacade.getMetadataPath( ctx, objectId ) );
							RequestDispatcher rd = getServletContext().getRequestDispatcher( "/TOCView.jsp" );
							if( rd != null )
								rd.forward( req, resp );
						}
					}
				}
				else
				{
					if( DEBUG )
						System.out.println( "GET: RETURN RESOURCE" );
					String contentType = props.getFormat();
					// A failed conditional check has already set 304 or 412.
					if( !checkIfHeaders( req, resp, props ) )
						return;
					// parseRange reports an unsatisfiable Range only by setting 416 on the
					// response and returning null. The status must therefore be checked here,
					// since a null list alone also means "send everything".
					ArrayList ranges = parseRange( req, resp, props );
					if( resp.getStatus() == HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE )
						return;
					resp.setHeader( "ETag", props.getETag() );
					resp.setHeader( "Last-Modified", formatDate( props.getLastModified() ) );
					SimpleMetadata oldProps = props;
					if( partName != null )
						oldProps = CmapServerFacade.getMetadata( ctx, objectId, null );
					if( oldProps == null )
						oldProps = props;
					// The title is URL-encoded as UTF-8, so a space becomes '+', before being
					// placed in the Content-disposition header.
					String filename = URLEncoder.encode( props.getTitle(), "UTF-8" );
					resp.setHeader( "Content-disposition", "filename=" + filename );
					long contentLength = props.getSize();
					if( ranges == null || ranges.isEmpty() )
					{
						if( contentType != null )
							resp.setContentType( contentType );
						// setContentLength takes an int, so sizes at or above Integer.MAX_VALUE
						// are written as a raw header string instead.
						if( contentLength < Integer.MAX_VALUE )
							resp.setContentLength( (int)contentLength );
						else
							resp.setHeader( "content-length", "" + contentLength );
						// setBufferSize throws IllegalStateException once content has been
						// written; the catch keeps the container's buffer.
						try
						{
							resp.setBufferSize( output );
						}
						catch( IllegalStateException e )
						{
						}
						InputStream in = CmapServerFacade.getResource( null, objectId, partName );
						if( in != null )
						{
							in = new BufferedInputStream( in, input );
							OutputStream out = resp.getOutputStream();
							try
							{
								byte[] buffer = new byte[input];
								// Copies the whole stream in chunks of input bytes until read
								// returns -1; the finally closes the source even if the client
								// disconnects mid-write.
								int len = in.read( buffer );
								while( len >= 0 )
								{
									out.write( buffer, 0, len );
									len = in.read( buffer );
								}
							}
							finally
							{
								if( in != null )
									in.close();
							}
						}
						else
						{
							resp.sendError( HttpServletResponse.SC_NOT_FOUND );
						}
						return;
					}
					// A single range is sent as a plain 206 with Content-Range, for example "bytes
					// 0-99/1000" and a length of 100.
					if( ranges.size() == 1 )
					{
						Range range = (Range)ranges.get( 0 );
						resp.addHeader( "Content-Range", "bytes " + range.getStart() + "-" + range.getEnd() + "/" + range.getLength() );
						long length = range.getEnd() - range.getStart() + 1;
						if( length < Integer.MAX_VALUE )
							resp.setContentLength( (int)length );
						else
							resp.setHeader( "content-length", "" + length );
						resp.setStatus( HttpServletResponse.SC_PARTIAL_CONTENT );
						if( contentType != null )
							resp.setContentType( contentType );
					}
					else
					{
						// Several ranges are sent as one multipart/byteranges body whose parts are
						// split by MIME_SEPARATION.
						resp.setStatus( HttpServletResponse.SC_PARTIAL_CONTENT );
						resp.setContentType( "multipart/byteranges; boundary=" + MIME_SEPARATION );
						try
						{
							resp.setBufferSize( output );
						}
						catch( IllegalStateException e )
						{
						}
					}
					try
					{
						resp.setBufferSize( output );
					}
					catch( IllegalStateException e )
					{
					}
					ServletOutputStream out = resp.getOutputStream();
					byte[] buffer;
					int len;
					if( ranges.size() == 1 )
					{
						InputStream in = CmapServerFacade.getResource( null, objectId, partName );
						if( in != null )
						{
							in = new BufferedInputStream( in, input );
							try
							{
								Range range = (Range)ranges.get( 0 );
								long bytesToSend = range.getEnd() - range.getStart() + 1;
								// Skips to the range start and then writes at most bytesToSend
								// bytes. For the range 100-199 with a 2048-byte buffer, the first
								// read returns more than 100 bytes, so only 100 are written and
								// the loop stops.
								in.skip( range.getStart() );
								long bytesRead = 0;
								buffer = new byte[input];
								len = in.read( buffer );
								while( ( len > 0 ) && ( bytesRead < bytesToSend ) )
								{
									if( bytesRead + len <= bytesToSend )
									{
										bytesRead += len;
										out.write( buffer, 0, len );
									}
									else
									{
										out.write( buffer, 0, (int)( bytesToSend - bytesRead ) );
										bytesRead = bytesToSend;
									}
									len = in.read( buffer );
								}
							}
							finally
							{
								in.close();
							}
						}
						else
						{
							resp.sendError( HttpServletResponse.SC_NOT_FOUND );
						}
					}
					else
					{
						// Each range opens a new stream from the facade, because skip only moves
						// forward and ranges may overlap or come in any order.
						for( int i = 0; i < ranges.size(); i++ )
						{
							InputStream in = CmapServerFacade.getResource( null, objectId, partName );
							if( in != null )
							{
								in = new BufferedInputStream( in, input );
								try
								{
									Range range = (Range)ranges.get( i );
									long bytesToSend = range.getEnd() - range.getStart() + 1;
									// Each part is a blank line, the boundary, optional
									// Content-Type, Content-Range, a blank line and then the
									// bytes; the closing boundary with a trailing "--" follows the
									// last part.
									out.println( "" );
									out.println( "--" + MIME_SEPARATION );
									if( contentType != null )
										out.println( "Content-Type: " + contentType );
									out.println( "Content-Range: bytes " + range.getStart() + "-" + range.getEnd() + "/" + range.getLength() );
									out.println( "" );
									long bytesRead = 0;
									in.skip( range.getStart() );
									buffer = new byte[input];
									len = in.read( buffer );
									while( ( len > 0 ) && ( bytesRead < bytesToSend ) )
									{
										if( bytesRead + len <= bytesToSend )
										{
											bytesRead += len;
											out.write( buffer, 0, len );
										}
										else
										{
											out.write( buffer, 0, (int)( bytesToSend - bytesRead ) );
											bytesRead = bytesToSend;
										}
										len = in.read( buffer );
									}
									out.println( "" );
								}
								finally
								{
									in.close();
								}
							}
						}
						out.print( "--" + MIME_SEPARATION + "--" );
					}
				}
			}
			catch( WebException e )
			{
				resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
		}
		else
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
	}
	/**
	 * Parses a request Content-Range such as "bytes 0-99/1000" into start, end and total length.
	 * It returns null without an error when the header is absent; malformed text or a range that
	 * fails Range.validate sends 400 and returns null.
	 */
	protected Range parseContentRange( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		// Retrieving the content-range header (if any is specified)
		String rangeHeader = request.getHeader( "Content-Range" );
		if( rangeHeader == null )
			return null;
		if( !rangeHeader.startsWith( "bytes" ) )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return null;
		}
		// Drops the six characters of "bytes" plus its separator before splitting at the dash and
		// the slash.
		rangeHeader = rangeHeader.substring( 6 ).trim();
		int dashPos = rangeHeader.indexOf( '-' );
		int slashPos = rangeHeader.indexOf( '/' );
		if( dashPos == -1 )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return null;
		}
		if( slashPos == -1 )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return null;
		}
		Range range = new Range();
		try
		{
			long start = Long.parseLong( rangeHeader.substring( 0, dashPos ) );
			range.setStart( start );
			long end = Long.parseLong( rangeHeader.substring( dashPos + 1, slashPos ) );
			range.setEnd( end );
			long length = Long.parseLong( rangeHeader.substring( slashPos + 1, rangeHeader.length() ) );
			range.setLength( length );
		}
		catch( NumberFormatException e )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return null;
		}
		if( !range.validate() )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return null;
		}
		return range;
	}
	/**
	 * Builds the list of requested byte ranges. Null means the whole entity should be sent, unless
	 * the response status has been set to 416, and any unsatisfiable spec rejects the entire
	 * header.
	 */
	protected ArrayList parseRange( HttpServletRequest request, HttpServletResponse response, SimpleMetadata res )
		throws IOException
	{
		// Checking if-range
		String headerValue = request.getHeader( "If-Range" );
		if( headerValue != null )
		{
			long headerValueTime = (-1L);
			try
			{
				// getDateHeader throws IllegalArgumentException for a value that is not a date;
				// the catch keeps -1 so the value is compared as an ETag instead.
				headerValueTime = request.getDateHeader( "If-Range" );
			}
			catch( Exception e )
			{
			}
			String eTag = res.getETag();
			if( headerValueTime == (-1L) )
			{
				// A strong ETag mismatch or a newer resource makes If-Range fail, which means
				// ignoring Range and returning the full entity.
				if( !eTag.equals( headerValue.trim() ) )
				{
					return null;
				}
			}
			else
			{
				// The 1000 ms slack allows for HTTP dates having one-second resolution while
				// lastModified keeps milliseconds.
				if( res.getLastModified() > ( headerValueTime + 1000 ) )
				{
					return null;
				}
			}
		}
		// Retrieving the range header (if any is specified)
		if( res.getSize() == 0 )
			return null;
		String rangeHeader = request.getHeader( "Range" );
		if( rangeHeader == null )
			return null;
		if( !rangeHeader.startsWith( "bytes" ) )
		{
			response.addHeader( "Content-Range", "bytes */" + res.getSize() );
			response.setStatus( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
			return null;
		}
		// Assumes the unit is followed by one character, normally "=", as in "bytes=0-99,200-".
		rangeHeader = rangeHeader.substring( 6 );
		// Parsing the range list
		ArrayList result = new ArrayList();
		StringTokenizer commaTokenizer = new StringTokenizer( rangeHeader, "," );
		while( commaTokenizer.hasMoreTokens() )
		{
			String rangeDefinition = commaTokenizer.nextToken().trim();
			Range currentRange = new Range();
			currentRange.setLength( res.getSize() );
			int dashPos = rangeDefinition.indexOf( '-' );
			if( dashPos == -1 )
			{
				response.addHeader( "Content-Range", "bytes */" + res.getSize() );
				response.setStatus( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
				return null;
			}
			// A suffix spec keeps its minus sign, so parseLong("-500") is -500. With a size of
			// 1000 this gives start 500 and end 999, the last 500 bytes.
			if( dashPos == 0 )
			{
				try
				{
					long offset = Long.parseLong( rangeDefinition );
					currentRange.setStart( res.getSize() + offset );
					currentRange.setEnd( res.getSize() - 1 );
				}
				catch( NumberFormatException e )
				{
					response.addHeader( "Content-Range", "bytes */" + res.getSize() );
					response.setStatus( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
					return null;
				}
			}
			else
			{
				try
				{
					long start = Long.parseLong( rangeDefinition.substring( 0, dashPos ) );
					currentRange.setStart( start );
					// An open-ended spec such as "500-" runs to the last byte; with a size of 1000
					// the end is 999.
					if( dashPos < rangeDefinition.length() - 1 )
					{
						long end = Long.parseLong( rangeDefinition.substring( dashPos + 1, rangeDefinition.length() ) );
						currentRange.setEnd( end );
					}
					else
					{
						currentRange.setEnd( res.getSize() - 1 );
					}
				}
				catch( NumberFormatException e )
				{
					response.addHeader( "Content-Range", "bytes */" + res.getSize() );
					response.setStatus( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
					return null;
				}
			}
			// Range.validate decides whether the computed start, end and length are acceptable.
			if( !currentRange.validate() )
			{
				response.addHeader( "Content-Range", "bytes */" + res.getSize() );
				response.setStatus( HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE );
				return null;
			}
			result.add( currentRange );
		}
		return( result );
	}
	/**
	 * Same one-decimal kilobyte rendering as displaySize, but for long sizes, returned as a string
	 * with a lowercase "kb" suffix.
	 */
	protected String renderSize( long size )
	{
		long leftSide = size / 1024;
        long rightSide = ( size % 1024 ) / 103; // Makes 1 digit
        if( leftSide == 0 && rightSide == 0 && size > 0 )
            rightSide = 1;
		return "" + leftSide + "." + rightSide + " kb";
	}
	/**
	 * If-Match passes when the header contains a "*" anywhere, or when any comma-separated token,
	 * trimmed, equals the resource ETag exactly, quotes included. For example, "a", "b" passes
	 * when the ETag is "b". Otherwise it sends 412 and returns false.
	 */
	protected boolean checkIfMatch( HttpServletRequest request, HttpServletResponse response, SimpleMetadata res )
		throws IOException
	{
		String headerValue = request.getHeader( "If-Match" );
		if( headerValue != null )
		{
			if( headerValue.indexOf( '*' ) == -1 )
			{
				String eTag = res.getETag();
				boolean conditionSatisfied = false;
				StringTokenizer commaTokenizer = new StringTokenizer( headerValue, "," );
				while( !conditionSatisfied && commaTokenizer.hasMoreTokens() )
				{
					String currentToken = commaTokenizer.nextToken();
					if( currentToken.trim().equals( eTag ) )
						conditionSatisfied = true;
				}
				if( !conditionSatisfied )
				{
					response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED );
					return( false );
				}
			}
		}
		return( true );
	}
	/**
	 * If-Modified-Since is ignored when If-None-Match is present, so the ETag check decides. A
	 * resource not changed since the date plus one second gets 304 and false, and an unparseable
	 * date is ignored.
	 */
	protected boolean checkIfModifiedSince( HttpServletRequest request, HttpServletResponse response, SimpleMetadata res )
		throws IOException
	{
		try
		{
			long headerValue = request.getDateHeader( "If-Modified-Since" );
			if( headerValue != -1 )
			{
				if( request.getHeader( "If-None-Match" ) == null )
				{
					if( res.getLastModified() <= ( headerValue + 1000 ) )
					{
						response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
						return false;
					}
				}
			}
		}
		catch( IllegalArgumentException e )
		{
			return( true );
		}
		return( true );
	}
	/**
	 * Matches the exact value "*" or any trimmed token equal to the ETag. A match makes GET and
	 * HEAD answer 304, and any other method, including POST routed through doGet, gets 412. Either
	 * way the method returns false.
	 */
	protected boolean checkIfNoneMatch( HttpServletRequest request, HttpServletResponse response, SimpleMetadata res )
		throws IOException
	{
		String headerValue = request.getHeader( "If-None-Match" );
		if( headerValue != null )
		{
			String eTag = res.getETag();
			boolean conditionSatisfied = false;
			if( !headerValue.equals( "*" ) )
			{
				StringTokenizer commaTokenizer = new StringTokenizer( headerValue, "," );
				while( !conditionSatisfied && commaTokenizer.hasMoreTokens() )
				{
					String currentToken = commaTokenizer.nextToken();
					if( currentToken.trim().equals( eTag ) )
						conditionSatisfied = true;
				}
			}
			else
			{
				conditionSatisfied = true;
			}
			if( conditionSatisfied )
			{
				if( "GET".equals( request.getMethod() ) || "HEAD".equals( request.getMethod() ) )
				{
					response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
					return( false );
				}
				else
				{
					response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED );
					return( false );
				}
			}
		}
		return( true );
	}
	/**
	 * Fails with 412 when the resource changed more than one second after the given date; an
	 * absent header (-1) or an unparseable date lets the request proceed.
	 */
	protected boolean checkIfUnmodifiedSince( HttpServletRequest request, HttpServletResponse response, SimpleMetadata res )
		throws IOException
	{
		try
		{
			long lastModified = res.getLastModified();
			long headerValue = request.getDateHeader( "If-Unmodified-Since" );
			if( headerValue != -1 )
			{
				if( lastModified > ( headerValue + 1000 ) )
				{
					response.sendError( HttpServletResponse.SC_PRECONDITION_FAILED );
					return false;
				}
			}
		}
		catch( IllegalArgumentException e )
		{
			return( true );
		}
		return( true );
	}
}
