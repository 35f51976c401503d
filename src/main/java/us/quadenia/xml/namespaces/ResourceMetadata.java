/*
 * Metadata element for a stored entry, named res-meta instead of meta.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

public class ResourceMetadata extends SimpleMetadata
{
	public ResourceMetadata()
	{
		super( new QName( "res-meta" ) );
	}
}
