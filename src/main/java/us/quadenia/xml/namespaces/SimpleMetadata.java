/*
 * Reads and writes child elements of an XML metadata element by name, turning size into a long and
 * last-modified into epoch milliseconds.
 */
package us.quadenia.xml.namespaces;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.namespace.QName;

import us.quadenia.web.WebServlet;
import us.quadenia.xml.XMLCompoundElement;

// The metadata of a cmap's part; ResourceMetadata is that of a stored entry
public class SimpleMetadata extends XMLCompoundElement
{
	public SimpleMetadata()
	{
		this( new QName( "meta" ) );
	}
	protected SimpleMetadata( QName name )
	{
		super( name );
	}
	public String getUrl()
	{
		return( getText( "url" ) );
	}
	public String getTitle()
	{
		return( getText( "title" ) );
	}
	public void setTitle( String title )
	{
		setText( "title", title );
	}
	public String getFormat()
	{
		return( getText( "format" ) );
	}
	public long getSize()
	{
		// Throws NumberFormatException unless the size text is a decimal long.
		return( Long.parseLong( getText( "size" ) ) );
	}
	public long getLastModified()
	{
		try
		{
			// Each call parses with its own clone, so concurrent calls never share the static
			// formatter's mutable state; an unparseable date gives -1.
			return( ( (SimpleDateFormat)WebServlet.DATE_FORMAT.clone() ).parse( getText( "last-modified" ) ).getTime() );
		}
		catch( ParseException e )
		{
			return( -1 );
		}
	}
	public String getETag()
	{
		return( getText( "etag" ) );
	}
}
