/*
 * Carries the service's root URL and the base URL that entry ids are appended to, and reads single
 * query elements such as id and part out of request URLs.
 */
package us.quadenia.commons;

import java.net.URI;
import java.net.URL;

public class Context
{
	public static final String OBJECT_ID_QUERY_ELEMENT = "id";
	public static final String PART_NAME_QUERY_ELEMENT = "part";
	private URL rootUrl;
	private URL baseUrl;
	public Context( URL rootUrl, URL baseUrl )
	{
		this.rootUrl = rootUrl;
		this.baseUrl = baseUrl;
	}
	public URL getRootUrl()
	{
		return( rootUrl );
	}
	public URL getBaseUrl()
	{
		return( baseUrl );
	}
	public String parsePartName( URL url )
	{
		return( parseQueryElement( url, PART_NAME_QUERY_ELEMENT ) );
	}
	public static String parseQueryElement( URL url, String name )
	{
		// getQuery gives the decoded query, and the first element with that name wins; "part="
		// gives "", and a query without it gives null.
		String query = URI.create( url.toString() ).getQuery();
		if( query != null )
			for( String element : query.split( "&" ) )
				if( element.startsWith( name + "=" ) )
					return( element.substring( name.length() + 1 ) );
		return( null );
	}
}
