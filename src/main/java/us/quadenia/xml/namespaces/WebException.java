/*
 * Checked exception whose message is the code alone, or the code, ": " and the message; both
 * values are also kept in an Error.
 */
package us.quadenia.xml.namespaces;

public class WebException extends Exception
{
	private static final long serialVersionUID = 1L;
	private Error error;
	public WebException( String code )
	{
		this( code, null );
	}
	public WebException( String code, String message )
	{
		super( message == null ? code : code + ": " + message );
		error = new Error( code, message );
	}
	public Error getError()
	{
		return( error );
	}
}
