/*
 * Element acc-manager-info, kept in sidecars and copied into entry metadata.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

import us.quadenia.xml.XMLCompoundElement;

public class AccManagerInfo extends XMLCompoundElement
{
	public AccManagerInfo()
	{
		super( new QName( "acc-manager-info" ) );
	}
}
