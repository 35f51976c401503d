/*
 * An element with an ordered child list, looked up by local name and read or set through simple
 * text children.
 */
package us.quadenia.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class XMLCompoundElement extends XMLElement
{
	private List<XMLElement> elementList = new ArrayList<XMLElement>();
	public XMLCompoundElement( QName name )
	{
		super( name );
	}
	public List<XMLElement> getElementList()
	{
		return( elementList );
	}
	public XMLElement getElement( String localName )
	{
		// The first child with that local name wins, whatever its namespace.
		for( XMLElement element : elementList )
			if( element.getName().getLocalPart().equals( localName ) )
				return( element );
		return( null );
	}
	// Puts the element in place of the child of the same name, or adds it
	public void setElement( XMLElement element )
	{
		XMLElement old = getElement( element.getName().getLocalPart() );
		if( old != null )
			elementList.set( elementList.indexOf( old ), element );
		else
			elementList.add( element );
	}
	public String getText( String localName )
	{
		XMLElement element = getElement( localName );
		if( element instanceof XMLSimpleElement )
			return( ( (XMLSimpleElement)element ).get() );
		return( null );
	}
	public void setText( String localName, String text )
	{
		// The new child takes this element's namespace URI; the elements named in no namespace,
		// such as error, give children in no namespace.
		setElement( new XMLSimpleElement( new QName( getName().getNamespaceURI(), localName ), text ) );
	}
}
