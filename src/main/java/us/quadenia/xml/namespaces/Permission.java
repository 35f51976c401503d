/*
 * Element permission, whose text is a permission name.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

import us.quadenia.xml.XMLSimpleElement;

public class Permission extends XMLSimpleElement
{
	public Permission()
	{
		super( new QName( "permission" ) );
	}
}
