/*
 * Holds a byte range whose end is inclusive, with the length of the whole content.
 */
package us.quadenia.web;

public class Range
{
	private long start;
	private long end;
	private long length;
	public long getStart()
	{
		return( start );
	}
	public void setStart( long start )
	{
		this.start = start;
	}
	public long getEnd()
	{
		return( end );
	}
	public void setEnd( long end )
	{
		this.end = end;
	}
	public long getLength()
	{
		return( length );
	}
	public void setLength( long length )
	{
		this.length = length;
	}
	// An end past the last byte stands for the last byte
	public boolean validate()
	{
		// Length 100, start 10, end 500: end becomes 99 and the range is valid; length 0 is never
		// valid.
		if( end >= length )
			end = length - 1;
		return( start >= 0 && start <= end && length > 0 );
	}
}
