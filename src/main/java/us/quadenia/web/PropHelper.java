/*
 * Builds the WebDAV answers of WebServlet from the facade's metadata: the Allow header value and
 * PROPFIND multistatus trees in the DAV: namespace.
 */
package us.quadenia.web;

import java.io.IOException;
import java.net.URL;

import javax.xml.namespace.QName;

import us.quadenia.cmap.facade.CmapServerFacade;
import us.quadenia.commons.Context;
import us.quadenia.xml.XMLCompoundElement;
import us.quadenia.xml.XMLElement;
import us.quadenia.xml.XMLSimpleElement;
import us.quadenia.xml.namespaces.SimpleMetadata;
import us.quadenia.xml.namespaces.WebException;

// The WebDAV answers of WebServlet
public class PropHelper
{
	public static String allowed( String objectId )
		throws WebException
	{
		// A null or missing id allows only OPTIONS.
		if( objectId != null && CmapServerFacade.exists( objectId ) )
			return( "OPTIONS, GET, HEAD, POST, PROPFIND" );
		return( "OPTIONS" );
	}
	// The multistatus of the entry and, to the depth asked, of the entries under it;
	// where the request names properties, only those
	public static XMLElement propFind( int depth, Context ctx, String objectId, String partName, XMLElement props )
		throws WebException, IOException
	{
		SimpleMetadata meta = CmapServerFacade.getMetadata( ctx, objectId, partName );
		if( meta == null )
			return( null );
		// props is the request body, and its prop child names the properties wanted; without one,
		// such as for allprop, every property is sent.
		XMLElement prop = props instanceof XMLCompoundElement ? ( (XMLCompoundElement)props ).getElement( "prop" ) : null;
		XMLCompoundElement result = new XMLCompoundElement( getName( "multistatus" ) );
		addResponses( result, depth, ctx, objectId, meta, prop );
		return( result );
	}
	private static QName getName( String localName )
	{
		return( new QName( "DAV:", localName, "D" ) );
	}
	private static void addResponses( XMLCompoundElement result, int depth, Context ctx, String id, SimpleMetadata meta, XMLElement prop )
		throws WebException, IOException
	{
		XMLCompoundElement values = new XMLCompoundElement( getName( "prop" ) );
		addProperty( values, prop, new XMLSimpleElement( getName( "displayname" ), meta.getTitle() ) );
		addProperty( values, prop, new XMLSimpleElement( getName( "getcontenttype" ), meta.getFormat() ) );
		addProperty( values, prop, new XMLSimpleElement( getName( "getcontentlength" ), "" + meta.getSize() ) );
		addProperty( values, prop, new XMLSimpleElement( getName( "getlastmodified" ), meta.getText( "last-modified" ) ) );
		addProperty( values, prop, new XMLSimpleElement( getName( "getetag" ), meta.getETag() ) );
		XMLCompoundElement type = new XMLCompoundElement( getName( "resourcetype" ) );
		if( CmapServerFacade.isProject( meta ) )
			type.getElementList().add( new XMLSimpleElement( getName( "collection" ) ) );
		addProperty( values, prop, type );
		XMLCompoundElement propstat = new XMLCompoundElement( getName( "propstat" ) );
		propstat.getElementList().add( values );
		propstat.getElementList().add( new XMLSimpleElement( getName( "status" ), "HTTP/1.1 200 OK" ) );
		XMLCompoundElement response = new XMLCompoundElement( getName( "response" ) );
		// The href is the path and query of the entry's URL, so a cmap part keeps its
		// "?part=cmap.xml".
		response.getElementList().add( new XMLSimpleElement( getName( "href" ), new URL( meta.getUrl() ).getFile() ) );
		response.getElementList().add( propstat );
		result.getElementList().add( response );
		// Depth 0 gives just the entry and depth 1 its children, while a larger depth is passed on
		// unchanged and so covers the whole subtree under a folder.
		if( depth > 0 && CmapServerFacade.isProject( meta ) )
			for( XMLElement child : CmapServerFacade.getList( null, ctx, id ).getElementList() )
				addResponses( result, depth == 1 ? 0 : depth, ctx, ( (SimpleMetadata)child ).getText( "id" ), (SimpleMetadata)child, prop );
	}
	private static void addProperty( XMLCompoundElement values, XMLElement prop, XMLElement value )
	{
		// Properties are matched by local name only; with no prop element, all are added.
		if( prop == null || ( prop instanceof XMLCompoundElement && ( (XMLCompoundElement)prop ).getElement( value.getName().getLocalPart() ) != null ) )
			values.getElementList().add( value );
	}
}
