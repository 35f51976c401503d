/*
 * Exercises the store's operations through plain-XML web service calls and one SOAP envelope, and
 * checks each answer by looking for substrings. Every test shares one server and store, so each
 * test works under its own ids, such as lists, c1, r1, named and gone. A fault comes back as body
 * text that names it, such as ResourceExists or ParseError.
 */
package us.quadenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.quadenia.web.CmapTestServer.call;
import static us.quadenia.web.CmapTestServer.send;

import java.util.Base64;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Test;

// The store's operations, called as the web service's clients call them
public class CmapWebServiceTest
{
	/**
	 * Sends res-meta with the title and text/plain, then the url, then content spliced in raw, so
	 * content must already be XML; create("createFolder", "a", "A", "") sends
	 * <createFolder><res-meta>…</res-meta><url>a</url></createFolder>.
	 */
	static String create( String operation, String id, String title, String content )
		throws Exception
	{
		return( call( operation, "<" + operation + "><res-meta><title>" + title + "</title><format>text/plain</format></res-meta><url>" + id + "</url>" + content + "</" + operation + ">" ) );
	}
	/**
	 * Fails on the first text the answer lacks and shows the whole answer as the message.
	 */
	static void assertHas( String answer, String... texts )
	{
		for( String text : texts )
			assertTrue( answer, answer.contains( text ) );
	}
	@Test
	public void rootMetadataAndFolderView()
		throws Exception
	{
		// The root's title is the cmap.name set by the test server, and its url is the base plus
		// root/.
		assertHas( call( "getRootResourceMeta", "<getRootResourceMeta/>" ), "<title>Test store</title>", "<url>" + CmapTestServer.getBase() + "root/</url>" );
		ContentResponse view = send( "GET", "root/", null );
		assertEquals( 200, view.getStatus() );
		assertHas( view.getContentAsString(), "<title>Test store</title>" );
	}
	@Test
	public void soapCall()
		throws Exception
	{
		String envelope = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><getRootResourceMeta/></s:Body></s:Envelope>";
		// Here the operation is not in the URL; it is given by text/xml and a SOAPAction header,
		// and the answer is wrapped in an envelope.
		ContentResponse answer = send( "POST", "services/CmapWebService", envelope, "Content-Type", "text/xml", "SOAPAction", "urn:getRootResourceMeta" );
		assertHas( answer.getContentAsString(), "Envelope", "<title>Test store</title>" );
	}
	@Test
	public void folderAndLists()
		throws Exception
	{
		// The server sets the folder format itself, although create sends text/plain.
		assertHas( create( "createFolder", "lists", "Lists", "" ), "<id>lists</id>", "<title>Lists</title>", "<format>application/x-cmap-folder</format>" );
		// A url may be a full URL under root/; it comes back as the id lists/sub.
		create( "createFolder", CmapTestServer.getBase() + "root/lists/sub", "Sub", "" );
		create( "createResource", "lists/r", "R", "<data>AAE=</data>" );
		assertHas( call( "getResourceMetaList", "<getResourceMetaList><url>lists</url></getResourceMetaList>" ), "<id>lists/r</id>", "<id>lists/sub</id>" );
		assertHas( call( "getRootResourceMetaList", "<getRootResourceMetaList/>" ), "<id>lists</id>" );
		// Creating at an existing id is a ResourceExists fault, not an overwrite.
		assertHas( create( "createFolder", "lists", "Again", "" ), "ResourceExists" );
	}
	@Test
	public void cmapIsStoredAsItCame()
		throws Exception
	{
		String cmap = "<cmap xmlns=\"urn:test\"><concept id=\"1\">Sun</concept></cmap>";
		assertHas( create( "createCmap", "c1", "Map", cmap ), "<id>c1</id>", "<format>application/x-cmap+xml</format>" );
		assertHas( create( "createCmap", "c1", "Map", cmap ), "ResourceExists" );
		// The cmap comes back exactly as sent, namespace declaration included.
		assertHas( call( "getCmap", "<getCmap><url>c1</url></getCmap>" ), "<getCmapResponse", cmap );
		// A cmap lists its stored XML as a part, addressed with ?part=cmap.xml.
		assertHas( call( "getResourceMetaList", "<getResourceMetaList><url>c1</url></getResourceMetaList>" ), "<url>" + CmapTestServer.getBase() + "root/c1?part=cmap.xml</url>" );
		String part = call( "getResource", "<getResource><url>" + CmapTestServer.getBase() + "root/c1?part=cmap.xml</url></getResource>" );
		// A part comes back Base64-encoded, here the UTF-8 bytes of the cmap as created.
		assertHas( part, "<resource>" + Base64.getEncoder().encodeToString( cmap.getBytes( "UTF-8" ) ) + "</resource>" );
		String saved = call( "saveCmap", "<saveCmap><url>c1</url><cmap><concept>Moon</concept></cmap></saveCmap>" );
		// Size is the saved XML's length: <cmap> 6 + <concept> 9 + Moon 4 + </concept> 10 +
		// </cmap> 7 = 36.
		assertHas( saved, "<size>36</size>" );
		assertHas( call( "getCmap", "<getCmap><url>c1</url></getCmap>" ), "<concept>Moon</concept></cmap>" );
	}
	@Test
	public void resourceBytesComeBack()
		throws Exception
	{
		// Five bytes including 0, 255, LF and CR; size 5 and the same Base64 on reading show they
		// are stored unchanged.
		String bytes = Base64.getEncoder().encodeToString( new byte[] { 0, (byte)255, 10, 13, 65 } );
		assertHas( create( "createResource", "r1", "Bytes", "<data>" + bytes + "</data>" ), "<size>5</size>", "<format>text/plain</format>" );
		assertHas( call( "getResource", "<getResource><url>r1</url></getResource>" ), "<resource>" + bytes + "</resource>" );
		String saved = call( "saveResource", "<saveResource><url>r1</url><data>SGk=</data></saveResource>" );
		assertHas( saved, "<size>2</size>" );
		assertHas( call( "getResource", "<getResource><url>r1</url></getResource>" ), "<resource>SGk=</resource>" );
		// Saving to an id that does not exist is a ResourceNotFound fault, not a create.
		assertHas( call( "saveResource", "<saveResource><url>nothing</url><data>SGk=</data></saveResource>" ), "ResourceNotFound" );
		// A url that climbs above root with .. is refused as a ParseError.
		assertHas( call( "getResource", "<getResource><url>../r1</url></getResource>" ), "ParseError" );
	}
	@Test
	public void renameChangesTheTitle()
		throws Exception
	{
		create( "createResource", "named", "Old", "<data>SGk=</data>" );
		// Titles are trimmed before they are stored; a blank title is a ParseError.
		assertHas( call( "rename", "<rename><url>named</url><title> New </title></rename>" ), "<title>New</title>" );
		assertHas( call( "getResourceMeta", "<getResourceMeta><url>named</url></getResourceMeta>" ), "<title>New</title>" );
		assertHas( send( "GET", "root/", null ).getContentAsString(), ">New</a>" );
		assertHas( call( "rename", "<rename><url>named</url><title> </title></rename>" ), "ParseError" );
	}
	@Test
	public void deleteRemovesAFolderWithAllItHolds()
		throws Exception
	{
		create( "createFolder", "gone", "Gone", "" );
		create( "createCmap", "gone/c", "Map", "<cmap/>" );
		assertHas( call( "delete", "<delete><url>gone</url></delete>" ), "<deleteResponse" );
		// After the delete, the folder's metadata is gone and so is the cmap inside it; a second
		// delete finds nothing.
		assertFalse( call( "getResourceMeta", "<getResourceMeta><url>gone</url></getResourceMeta>" ).contains( "res-meta" ) );
		assertHas( call( "getCmap", "<getCmap><url>gone/c</url></getCmap>" ), "ResourceNotFound" );
		assertHas( call( "delete", "<delete><url>gone</url></delete>" ), "ResourceNotFound" );
		assertHas( call( "delete", "<delete><url>../gone</url></delete>" ), "ParseError" );
	}
	@Test
	public void setResourceMetaAnswersWhatItWasGiven()
		throws Exception
	{
		assertHas( call( "setResourceMeta", "<setResourceMeta><res-meta><title>T</title></res-meta></setResourceMeta>" ), "<title>T</title></res-meta></setResourceMetaResponse>" );
	}
	@Test
	public void missingParameterIsAParseError()
		throws Exception
	{
		// A missing url, or a res-meta with neither title nor format, is a ParseError.
		assertHas( call( "getCmap", "<getCmap/>" ), "ParseError" );
		assertHas( call( "createResource", "<createResource><res-meta/><url>x</url></createResource>" ), "ParseError" );
	}
}
