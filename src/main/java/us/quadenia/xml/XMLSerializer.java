/*
 * Turns an XMLElement tree into an Axiom tree and writes it out. Compound elements become nested
 * elements, and simple ones become text or binary content.
 */
package us.quadenia.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.commons.io.IOUtils;

public class XMLSerializer
{
	private boolean optimize;
	public XMLSerializer( boolean optimize )
	{
		this.optimize = optimize;
	}
	public OMElement toXML( XMLElement element )
	{
		OMFactory factory = OMAbstractFactory.getOMFactory();
		QName name = element.getName();
		OMElement result = factory.createOMElement( name.getLocalPart(), factory.createOMNamespace( name.getNamespaceURI(), name.getPrefix() ) );
		if( element instanceof XMLCompoundElement )
		{
			for( XMLElement child : ( (XMLCompoundElement)element ).getElementList() )
				result.addChild( toXML( child ) );
		}
		else if( ( (XMLSimpleElement)element ).getStream() != null )
		{
			// A stream takes precedence over text; it is read to the end and closed, so such an
			// element serializes only once.
			try( InputStream in = ( (XMLSimpleElement)element ).getStream() )
			{
				// With optimize set, Axiom may send the bytes as an attachment instead of inline
				// base64.
				result.addChild( factory.createOMText( new DataHandler( new ByteArrayDataSource( IOUtils.toByteArray( in ) ) ), optimize ) );
			}
			catch( IOException e )
			{
				// A read failure surfaces as an unchecked OMException.
				throw new OMException( e );
			}
		}
		else if( ( (XMLSimpleElement)element ).get() != null )
			result.setText( ( (XMLSimpleElement)element ).get() );
		// A simple element with neither text nor stream comes out empty.
		return( result );
	}
	public void toXML( XMLElement element, Writer writer )
		throws XMLStreamException
	{
		toXML( element ).serialize( writer );
	}
}
