/*
 * Element list, which holds the metadata of listed entries.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

import us.quadenia.xml.XMLCompoundElement;

public class List extends XMLCompoundElement
{
	public List()
	{
		super( new QName( "list" ) );
	}
}
