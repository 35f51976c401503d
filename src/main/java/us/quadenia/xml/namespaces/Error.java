/*
 * Element error, carrying a code and an optional message as text children.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

import us.quadenia.xml.XMLCompoundElement;

public class Error extends XMLCompoundElement
{
	public Error()
	{
		super( new QName( "error" ) );
	}
	public Error( String code, String message )
	{
		this();
		setText( "code", code );
		// Leaving the message out makes getMessage return null.
		if( message != null )
			setText( "message", message );
	}
	public String getCode()
	{
		return( getText( "code" ) );
	}
	public String getMessage()
	{
		return( getText( "message" ) );
	}
}
