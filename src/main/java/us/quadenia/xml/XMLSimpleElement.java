/*
 * A leaf element that holds either text or a byte stream as its content.
 */
package us.quadenia.xml;

import java.io.InputStream;

import javax.xml.namespace.QName;

public class XMLSimpleElement extends XMLElement
{
	private String text;
	private InputStream stream;
	public XMLSimpleElement( QName name )
	{
		super( name );
	}
	public XMLSimpleElement( QName name, String text )
	{
		super( name );
		this.text = text;
	}
	// The stream's bytes are the element's content, sent in base64
	public XMLSimpleElement( QName name, InputStream stream )
	{
		super( name );
		this.stream = stream;
	}
	public String get()
	{
		return( text );
	}
	public void set( String text )
	{
		this.text = text;
	}
	public InputStream getStream()
	{
		return( stream );
	}
}
