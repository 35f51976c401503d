package us.quadenia.xml;

import javax.xml.namespace.QName;

/**
 * Base of the element tree, which holds only the qualified name given at construction.
 */
public abstract class XMLElement
{
	private QName name;
	public XMLElement( QName name )
	{
		this.name = name;
	}
	public QName getName()
	{
		return( name );
	}
}
