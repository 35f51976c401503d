package us.quadenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static us.quadenia.web.CmapTestServer.call;
import static us.quadenia.web.CmapTestServer.send;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.Test;

public class CmapWebServiceTest
{
	@Test
	public void rootMetadataAndFolderView()
		throws Exception
	{
		String answer = call( "getRootResourceMeta", "<getRootResourceMeta/>" );
		assertTrue( answer, answer.contains( "<title>Test store</title>" ) );
		assertTrue( answer, answer.contains( "<url>" + CmapTestServer.getBase() + "root/</url>" ) );
		ContentResponse view = send( "GET", "root/", null );
		assertEquals( 200, view.getStatus() );
		assertTrue( view.getContentAsString(), view.getContentAsString().contains( "<title>Test store</title>" ) );
	}
}
