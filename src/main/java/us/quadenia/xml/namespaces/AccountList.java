/*
 * Element account-list, whose text children are the caller's user ids.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

import us.quadenia.xml.XMLCompoundElement;

public class AccountList extends XMLCompoundElement
{
	public AccountList()
	{
		super( new QName( "account-list" ) );
	}
}
