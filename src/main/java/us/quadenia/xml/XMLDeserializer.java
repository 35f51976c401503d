/*
 * Turns a StAX stream into an XMLElement tree, choosing the typed class by local name for the
 * known element names.
 */
package us.quadenia.xml;

import java.io.Reader;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import us.quadenia.xml.namespaces.AccManagerInfo;
import us.quadenia.xml.namespaces.AccountList;
import us.quadenia.xml.namespaces.AclInfo;
import us.quadenia.xml.namespaces.Error;
import us.quadenia.xml.namespaces.List;
import us.quadenia.xml.namespaces.Permission;
import us.quadenia.xml.namespaces.ResourceMetadata;

public class XMLDeserializer
{
	public static XMLElement fromXML( Reader reader )
		throws XMLStreamException
	{
		return( fromXML( XMLInputFactory.newInstance().createXMLStreamReader( reader ) ) );
	}
	// Reads the element at the reader's next start tag, with all it holds
	public static XMLElement fromXML( XMLStreamReader in )
		throws XMLStreamException
	{
		// Skips the start of the document and anything else up to the first start tag.
		while( in.getEventType() != XMLStreamConstants.START_ELEMENT )
			in.next();
		QName name = in.getName();
		ArrayList<XMLElement> children = new ArrayList<XMLElement>();
		StringBuilder text = new StringBuilder();
		for( int event = in.next(); event != XMLStreamConstants.END_ELEMENT; event = in.next() )
		{
			if( event == XMLStreamConstants.START_ELEMENT )
				children.add( fromXML( in ) );
			else if( event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA )
				text.append( in.getText() );
		}
		String local = name.getLocalPart();
		// Namespace and attributes are not used in this choice; an unknown element with no child
		// elements becomes simple, with its text.
		XMLElement element = local.equals( "res-meta" ) ? new ResourceMetadata()
			: local.equals( "list" ) ? new List()
			: local.equals( "account-list" ) ? new AccountList()
			: local.equals( "acl-info" ) ? new AclInfo()
			: local.equals( "acc-manager-info" ) ? new AccManagerInfo()
			: local.equals( "permission" ) ? new Permission()
			: local.equals( "error" ) ? new Error()
			: children.isEmpty() ? new XMLSimpleElement( name ) : new XMLCompoundElement( name );
		// Text between child elements of a compound element is dropped.
		if( element instanceof XMLCompoundElement )
			( (XMLCompoundElement)element ).getElementList().addAll( children );
		else
			( (XMLSimpleElement)element ).set( text.toString() );
		return( element );
	}
}
