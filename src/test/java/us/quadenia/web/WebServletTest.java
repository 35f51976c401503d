/*
 * Reads back over HTTP and WebDAV what the web service stored: folder views, cmap parts, byte
 * ranges, conditional requests, OPTIONS and PROPFIND. makeFolder builds dav once and records
 * a.txt's ETag from a HEAD request, which later tests compare against. a.txt holds TEXT, so its
 * length of 20 lies behind every size and range asserted. Each listed write method answers 501.
 */
package us.quadenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.quadenia.web.CmapTestServer.send;
import static us.quadenia.web.CmapWebServiceTest.assertHas;
import static us.quadenia.web.CmapWebServiceTest.create;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.BeforeClass;
import org.junit.Test;

// WebDAV read access to what the web service stored
public class WebServletTest
{
	/**
	 * 20 characters; a.txt is created with Base64 data that a GET returns as this text.
	 */
	static final String TEXT = "0123456789abcdefghij";
	static String etag;
	// dav holds a sub-folder, a cmap and two resources
	@BeforeClass
	public static void makeFolder()
		throws Exception
	{
		create( "createFolder", "dav", "Dav", "" );
		create( "createFolder", "dav/sub", "Sub", "" );
		create( "createCmap", "dav/map", "Map", "<cmap><concept>Sun</concept></cmap>" );
		create( "createResource", "dav/b.bin", "B", "<data>AAE=</data>" );
		create( "createResource", "dav/a.txt", "A text", "<data>MDEyMzQ1Njc4OWFiY2RlZmdoaWo=</data>" );
		etag = send( "HEAD", "root/dav/a.txt", null ).getHeaders().get( "ETag" );
	}
	@Test
	public void folderViewAndCmapPart()
		throws Exception
	{
		String base = CmapTestServer.getBase() + "root/";
		ContentResponse view = send( "GET", "root/dav", null );
		assertEquals( 200, view.getStatus() );
		// Folder view links use full URLs and the entries' titles as link text, starting with the
		// root's title; their order is not checked.
		assertHas( view.getContentAsString(), "href=\"" + base + "\">Test store</a>", "href=\"" + base + "dav\">Dav</a>", "href=\"" + base + "dav/sub\">Sub</a>", "href=\"" + base + "dav/a.txt\">A text</a>", "href=\"" + base + "dav/b.bin\">B</a>" );
		// POST gives the same folder view as GET.
		assertHas( send( "POST", "root/dav", null ).getContentAsString(), "href=\"" + base + "dav/map\">Map</a>" );
		// A cmap's view links to its part, and fetching the part returns the stored XML as
		// text/xml.
		assertHas( send( "GET", "root/dav/map", null ).getContentAsString(), "href=\"" + base + "dav/map?part=cmap.xml\">cmap.xml</a>" );
		ContentResponse part = send( "GET", "root/dav/map?part=cmap.xml", null );
		assertEquals( "<cmap><concept>Sun</concept></cmap>", part.getContentAsString() );
		assertEquals( "text/xml", part.getMediaType() );
	}
	@Test
	public void resourceAndItsHeaders()
		throws Exception
	{
		ContentResponse get = send( "GET", "root/dav/a.txt", null );
		assertEquals( TEXT, get.getContentAsString() );
		assertEquals( "text/plain", get.getHeaders().get( "Content-Type" ) );
		assertEquals( "20", get.getHeaders().get( "Content-Length" ) );
		// The title becomes the download filename, with its space encoded as +.
		assertEquals( "filename=A+text", get.getHeaders().get( "Content-disposition" ) );
		assertTrue( get.getHeaders().get( "Last-Modified" ).endsWith( " GMT" ) );
		// HEAD repeats GET's headers with an empty body.
		ContentResponse head = send( "HEAD", "root/dav/a.txt", null );
		assertEquals( etag, head.getHeaders().get( "ETag" ) );
		assertEquals( "20", head.getHeaders().get( "Content-Length" ) );
		assertEquals( 0, head.getContent().length );
		assertEquals( 404, send( "GET", "root/dav/nothing", null ).getStatus() );
		for( String method : new String[] { "PUT", "DELETE", "PROPPATCH", "MKCOL", "COPY", "MOVE", "LOCK", "UNLOCK" } )
			assertEquals( method, 501, send( method, "root/dav/a.txt", null ).getStatus() );
	}
	@Test
	public void ranges()
		throws Exception
	{
		// Offsets are inclusive, so bytes 2 to 5 of TEXT are 2345, sent as 206 with a
		// Content-Range over the total of 20.
		ContentResponse one = send( "GET", "root/dav/a.txt", null, "Range", "bytes=2-5" );
		assertEquals( 206, one.getStatus() );
		assertEquals( "bytes 2-5/20", one.getHeaders().get( "Content-Range" ) );
		assertEquals( "2345", one.getContentAsString() );
		// A suffix range: the last 3 of the 20 bytes, hij.
		assertEquals( "hij", send( "GET", "root/dav/a.txt", null, "Range", "bytes=-3" ).getContentAsString() );
		// Two ranges come back as multipart parts split by WEBDAV_MIME_BOUNDARY; 15- runs to the
		// end, so it becomes 15-19, fghij.
		ContentResponse two = send( "GET", "root/dav/a.txt", null, "Range", "bytes=0-1,15-" );
		assertEquals( 206, two.getStatus() );
		MultipartStream parts = new MultipartStream( new ByteArrayInputStream( two.getContent() ), "WEBDAV_MIME_BOUNDARY".getBytes(), 4096, null );
		String found = "";
		for( boolean more = parts.skipPreamble(); more; more = parts.readBoundary() )
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Whitespace is collapsed so each part's header lines join into one line, as in the
			// expected string.
			found += parts.readHeaders().trim().replaceAll( "\\s+", " " ) + ":";
			parts.readBodyData( body );
			found += body.toString().trim() + ";";
		}
		assertEquals( "Content-Type: text/plain Content-Range: bytes 0-1/20:01;Content-Type: text/plain Content-Range: bytes 15-19/20:fghij;", found );
		// A range that starts past byte 19 can't be met: 416, with the total length in
		// Content-Range.
		ContentResponse bad = send( "GET", "root/dav/a.txt", null, "Range", "bytes=30-40" );
		assertEquals( 416, bad.getStatus() );
		assertEquals( "bytes */20", bad.getHeaders().get( "Content-Range" ) );
		// A malformed range is also 416.
		assertEquals( 416, send( "GET", "root/dav/a.txt", null, "Range", "bytes=x-1" ).getStatus() );
	}
	@Test
	public void conditionalGet()
		throws Exception
	{
		String lastModified = send( "HEAD", "root/dav/a.txt", null ).getHeaders().get( "Last-Modified" );
		// A matching ETag, or a date equal to Last-Modified, gives 304; a different ETag or an
		// earlier date gives 200.
		assertEquals( 304, send( "GET", "root/dav/a.txt", null, "If-None-Match", etag ).getStatus() );
		assertEquals( 200, send( "GET", "root/dav/a.txt", null, "If-None-Match", "\"other\"" ).getStatus() );
		// If-Match with a foreign ETag and If-Unmodified-Since with a date before the last change
		// both fail with 412.
		assertEquals( 412, send( "GET", "root/dav/a.txt", null, "If-Match", "\"other\"" ).getStatus() );
		assertEquals( 200, send( "GET", "root/dav/a.txt", null, "If-Match", etag ).getStatus() );
		assertEquals( 304, send( "GET", "root/dav/a.txt", null, "If-Modified-Since", lastModified ).getStatus() );
		assertEquals( 200, send( "GET", "root/dav/a.txt", null, "If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT" ).getStatus() );
		assertEquals( 412, send( "GET", "root/dav/a.txt", null, "If-Unmodified-Since", "Thu, 01 Jan 2015 00:00:00 GMT" ).getStatus() );
	}
	@Test
	public void options()
		throws Exception
	{
		ContentResponse options = send( "OPTIONS", "root/dav", null );
		// WebDAV classes 1 and 2 are announced, and only the read methods plus PROPFIND are
		// allowed.
		assertEquals( "1,2", options.getHeaders().get( "DAV" ) );
		assertEquals( "DAV", options.getHeaders().get( "MS-Author-Via" ) );
		assertEquals( "OPTIONS, GET, HEAD, POST, PROPFIND", options.getHeaders().get( "Allow" ) );
	}
	@Test
	public void propfindDepths()
		throws Exception
	{
		// Depth 0 describes the folder alone, as a collection, without its children.
		String zero = send( "PROPFIND", "root/dav", null, "Depth", "0" ).getContentAsString();
		assertHas( zero, "<D:href>/cmap/root/dav</D:href>", "<D:displayname>Dav</D:displayname>", "<D:resourcetype><D:collection/></D:resourcetype>" );
		assertFalse( zero, zero.contains( "a.txt" ) );
		ContentResponse one = send( "PROPFIND", "root/dav", null, "Depth", "1" );
		assertEquals( 207, one.getStatus() );
		// Depth 1 lists each child with title, type, length, date and the ETag from HEAD; a file
		// has an empty resourcetype. Hrefs here are paths, not the full URLs of the folder view.
		assertHas( one.getContentAsString(), "<D:href>/cmap/root/dav/a.txt</D:href><D:propstat><D:prop><D:displayname>A text</D:displayname><D:getcontenttype>text/plain</D:getcontenttype><D:getcontentlength>20</D:getcontentlength><D:getlastmodified>", "<D:getetag>" + etag + "</D:getetag><D:resourcetype/>", "<D:href>/cmap/root/dav/sub</D:href>" );
		create( "createResource", "dav/sub/deep", "Deep", "<data>AAE=</data>" );
		assertFalse( one.getContentAsString().contains( "deep" ) );
		// Depth infinity reaches a grandchild, the resource just created in sub.
		assertHas( send( "PROPFIND", "root/dav", null, "Depth", "infinity" ).getContentAsString(), "<D:href>/cmap/root/dav/sub/deep</D:href>" );
		// A propfind body that names one property gets only that property back.
		String named = send( "PROPFIND", "root/dav/a.txt", "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/></D:prop></D:propfind>", "Depth", "0" ).getContentAsString();
		assertHas( named, "<D:prop><D:getcontentlength>20</D:getcontentlength></D:prop>" );
		// A missing entry gives 404 here too.
		assertEquals( 404, send( "PROPFIND", "root/dav/nothing", null ).getStatus() );
	}
}
