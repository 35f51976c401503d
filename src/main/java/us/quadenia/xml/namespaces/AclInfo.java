/*
 * Element acl-info, whose entries name a user-id and permissions.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

import us.quadenia.xml.XMLCompoundElement;

public class AclInfo extends XMLCompoundElement
{
	public AclInfo()
	{
		super( new QName( "acl-info" ) );
	}
}
