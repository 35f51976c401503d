/*
 * Keeps cmaps, folders and other resources as a file tree under a store directory, and answers the
 * web layers with metadata, lists, streams and parsed cmaps. Every id is a slash path relative to
 * the store's root folder, and getFile turns it into a File. Each entry's title, format, ACL and
 * account-manager info live in a hidden sidecar file, which readMeta and writeMeta read and write
 * whole. Access checks walk the sidecars upward to the nearest ACL. Create calls check write on
 * the parent, while save, rename, delete and ACL changes check write on the entry itself, and the
 * calls that return metadata end by re-reading the entry with getMetadata.
 */
package us.quadenia.cmap.facade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.commons.io.FileUtils;

import us.quadenia.commons.Context;
import us.quadenia.web.WebServlet;
import us.quadenia.xml.XMLCompoundElement;
import us.quadenia.xml.XMLDeserializer;
import us.quadenia.xml.XMLElement;
import us.quadenia.xml.XMLSerializer;
import us.quadenia.xml.XMLSimpleElement;
import us.quadenia.xml.namespaces.AccManagerInfo;
import us.quadenia.xml.namespaces.AccountList;
import us.quadenia.xml.namespaces.AclInfo;
import us.quadenia.xml.namespaces.List;
import us.quadenia.xml.namespaces.Permission;
import us.quadenia.xml.namespaces.ResourceMetadata;
import us.quadenia.xml.namespaces.SimpleMetadata;
import us.quadenia.xml.namespaces.WebException;

// The store: folders are directories and cmaps and resources are files under the folder
// cmap.store; what a file cannot hold is kept beside it, in .NAME.meta
public class CmapServerFacade
{
	/**
	 * Reported for every directory, whatever its sidecar holds; isProject tests for it.
	 */
	public static final String FOLDER_FORMAT = "application/x-cmap-folder";
	public static final String CMAP_FORMAT = "application/x-cmap+xml";
	/**
	 * The one part a cmap has; getMetadata returns null for any other part name.
	 */
	public static final String PART_NAME = "cmap.xml";
	/**
	 * READ and WRITE are matched against the text of Permission elements in ACL entries.
	 */
	public static final String READ = "read";
	public static final String WRITE = "write";
	/**
	 * Read from the system properties on each call, so a changed property applies to the next
	 * call.
	 */
	public static String getServerHostName()
	{
		return( System.getProperty( "cmap.host", "localhost:8080" ) );
	}
	public static String getServerName()
	{
		return( System.getProperty( "cmap.name", "Cmap Server" ) );
	}
	private static File getFile( String id )
		throws WebException
	{
		// Padding with slashes catches ".." as the whole id or as its first, middle or last
		// segment, e.g. "..", "../x", "a/../b" or "a/..", while a name such as "a..b" passes.
		if( ( "/" + id + "/" ).contains( "/../" ) )
			throw new WebException( "ParseError", "Bad id: " + id );
		// The root folder is made on first use; if mkdirs fails and no directory is there, the
		// call ends in IOFailed.
		File root = new File( System.getProperty( "cmap.store", "target/cmap-store" ), "root" );
		if( !root.isDirectory() && !root.mkdirs() )
			throw new WebException( "IOFailed", "Cannot make " + root );
		// The empty id is the root folder itself.
		return( new File( root, id ) );
	}
	// The file of an entry to write; an id that leaves the store does not parse
	private static File getNewFile( String id )
		throws WebException, ParseException
	{
		// The same test as getFile, raised as a ParseException whose offset is taken in the padded
		// string, e.g. "a/../b" gives "/a/../b/" and offset 2.
		int offset = ( "/" + id + "/" ).indexOf( "/../" );
		if( offset >= 0 )
			throw new ParseException( "Bad id: " + id, offset );
		return( getFile( id ) );
	}
	// The file of an entry that is there and that the accounts may write
	private static File getWritableFile( AccountList accounts, String id )
		throws WebException
	{
		// Existence is tested before permission, so a missing entry gives ResourceNotFound rather
		// than PermissionDenied.
		File file = getFile( id );
		if( !file.exists() )
			throw new WebException( "ResourceNotFound", id );
		checkAllowed( accounts, id, WRITE );
		return( file );
	}
	private static String getParentId( String id )
	{
		// "a/b/c" gives "a/b"; an id with no slash, such as "a", gives "", the root.
		return( id.lastIndexOf( '/' ) < 0 ? "" : id.substring( 0, id.lastIndexOf( '/' ) ) );
	}
	private static File getMetaFile( File file )
	{
		// "a/map.cmap" gives "a/.map.cmap.meta"; the leading dot keeps sidecars out of
		// getChildren.
		return( new File( file.getParentFile(), "." + file.getName() + ".meta" ) );
	}
	private static ResourceMetadata readMeta( File file )
		throws WebException
	{
		File metaFile = getMetaFile( file );
		// An entry without a sidecar reads as empty metadata, with no title, format or ACL, so
		// callers never get null.
		if( !metaFile.exists() )
			return( new ResourceMetadata() );
		try( Reader in = new InputStreamReader( new FileInputStream( metaFile ), "UTF-8" ) )
		{
			// The cast relies on the sidecar's root being res-meta, as writeMeta writes it.
			return( (ResourceMetadata)XMLDeserializer.fromXML( in ) );
		}
		catch( IOException | XMLStreamException e )
		{
			throw new WebException( "IOFailed", e.getMessage() );
		}
	}
	private static void writeMeta( File file, ResourceMetadata meta )
		throws WebException
	{
		// Replaces the whole sidecar, so callers read it, change it and write it back to keep the
		// other elements.
		try( Writer out = new OutputStreamWriter( new FileOutputStream( getMetaFile( file ) ), "UTF-8" ) )
		{
			// False: binary content is written inline as text, not optimized.
			new XMLSerializer( false ).toXML( meta, out );
		}
		catch( IOException | XMLStreamException e )
		{
			throw new WebException( "IOFailed", e.getMessage() );
		}
	}
	private static File[] getChildren( File file )
	{
		// listFiles gives null for a plain file or on an I/O error, and that becomes an empty
		// array.
		File[] children = file.listFiles( ( dir, name ) -> !name.startsWith( "." ) );
		if( children == null )
			return( new File[0] );
		// Sorting by path gives lists in name order, the same on every call.
		Arrays.sort( children );
		return( children );
	}
	public static String getId( String path )
		throws WebException
	{
		// "//a/b/" becomes "a/b"; the result is null when nothing is stored at that id.
		String id = path.replaceAll( "^/+|/+$", "" );
		return( getFile( id ).exists() ? id : null );
	}
	public static boolean exists( String id )
		throws WebException
	{
		return( getFile( id ).exists() );
	}
	public static boolean isProject( SimpleMetadata meta )
	{
		return( FOLDER_FORMAT.equals( meta.getFormat() ) );
	}
	public static boolean isCmap( SimpleMetadata meta )
	{
		return( CMAP_FORMAT.equals( meta.getFormat() ) );
	}
	// The metadata of an entry, or of a cmap's part; null where there is none
	public static SimpleMetadata getMetadata( Context ctx, String id, String part )
		throws WebException, UnsupportedEncodingException
	{
		File file = getFile( id );
		if( !file.exists() )
			return( null );
		ResourceMetadata stored = readMeta( file );
		// A part is answered only for a cmap and only under PART_NAME; a folder, resource or other
		// name gives null.
		if( part != null && ( !isCmap( stored ) || !part.equals( PART_NAME ) ) )
			return( null );
		// The whole entry gets ResourceMetadata and a part gets plain SimpleMetadata, which is
		// what lets callers cast results asked with a null part.
		SimpleMetadata meta = part == null ? new ResourceMetadata() : new SimpleMetadata();
		// URLEncoder turns spaces into "+" and slashes into "%2F", and both are undone, so the id
		// "my maps/a b" becomes base URL + "my%20maps/a%20b".
		String url = ctx.getBaseUrl() + URLEncoder.encode( id, "UTF-8" ).replace( "+", "%20" ).replace( "%2F", "/" );
		// Folders report size 0.
		long size = file.isDirectory() ? 0 : file.length();
		meta.setText( "id", id );
		meta.setText( "url", part == null ? url : url + "?" + Context.PART_NAME_QUERY_ELEMENT + "=" + part );
		// Title order: the part name, then the stored title, then the server name for the root,
		// then the file name.
		meta.setText( "title", part != null ? part : stored.getTitle() != null ? stored.getTitle() : id.isEmpty() ? getServerName() : file.getName() );
		meta.setText( "format", file.isDirectory() ? FOLDER_FORMAT : part != null ? "text/xml" : stored.getFormat() );
		meta.setText( "size", "" + size );
		meta.setText( "last-modified", WebServlet.formatDate( file.lastModified() ) );
		// The etag has the form "size-lastModified" in quotes, so it changes when either the
		// length or the modification time changes.
		meta.setText( "etag", "\"" + size + "-" + file.lastModified() + "\"" );
		// Only account-manager info is copied from the sidecar; the ACL is not part of this
		// metadata.
		if( stored.getElement( "acc-manager-info" ) != null )
			meta.setElement( stored.getElement( "acc-manager-info" ) );
		return( meta );
	}
	// The metadata of the folders from the root down to the entry
	public static Vector getMetadataPath( Context ctx, String id )
		throws WebException, UnsupportedEncodingException
	{
		// Holds the root first and the entry last; a slot is null where a folder on the way is
		// missing.
		Vector path = new Vector();
		path.add( getMetadata( ctx, "", null ) );
		// For "a/b/c" the loop adds "a" and "a/b", and the step after it adds "a/b/c"; the empty
		// id gives only the root.
		for( int i = id.indexOf( '/' ); i >= 0; i = id.indexOf( '/', i + 1 ) )
			path.add( getMetadata( ctx, id.substring( 0, i ), null ) );
		if( !id.isEmpty() )
			path.add( getMetadata( ctx, id, null ) );
		return( path );
	}
	// A folder's entries, or a cmap's part
	public static List getList( AccountList accounts, Context ctx, String id )
		throws WebException, UnsupportedEncodingException
	{
		SimpleMetadata meta = getMetadata( ctx, id, null );
		// Missing entries and plain resources give null, before any permission check.
		if( meta == null || !( isProject( meta ) || isCmap( meta ) ) )
			return( null );
		// Throws PermissionDenied rather than returning when read is not granted.
		canRead( accounts, id );
		List list = new List();
		// A cmap is a file, so getChildren finds nothing under it and its list holds just the
		// part.
		if( isCmap( meta ) )
			list.getElementList().add( getMetadata( ctx, id, PART_NAME ) );
		for( File child : getChildren( getFile( id ) ) )
			list.getElementList().add( getMetadata( ctx, id.isEmpty() ? child.getName() : id + "/" + child.getName(), null ) );
		return( list );
	}
	public static InputStream getResource( AccountList accounts, String id, String part )
		throws WebException
	{
		File file = getFile( id );
		// A directory or a missing id gives null.
		if( !file.isFile() )
			return( null );
		canRead( accounts, id );
		try
		{
			// The caller owns the stream and must close it.
			return( new FileInputStream( file ) );
		}
		catch( IOException e )
		{
			throw new WebException( "ResourceNotFound", e.getMessage() );
		}
	}
	public static OMElement getCmap( AccountList accounts, String id )
		throws WebException, XMLStreamException
	{
		// A missing file reads as empty metadata and so gives null, before the read check.
		if( !isCmap( readMeta( getFile( id ) ) ) )
			return( null );
		try( InputStream in = getResource( accounts, id, null ) )
		{
			OMElement cmap = OMXMLBuilderFactory.createStAXOMBuilder( StAXUtils.createXMLStreamReader( in ) ).getDocumentElement();
			// build() reads the whole document into memory before the try block closes the stream.
			cmap.build();
			return( cmap );
		}
		catch( IOException e )
		{
			throw new WebException( "IOFailed", e.getMessage() );
		}
	}
	public static ResourceMetadata createFolder( AccountList accounts, Context ctx, String id, ResourceMetadata meta, AclInfo aclInfo, AccManagerInfo amInfo )
		throws WebException, UnsupportedEncodingException, ParseException
	{
		// A bad id fails first, then write on the parent, then an existing entry.
		File file = getNewFile( id );
		checkAllowed( accounts, getParentId( id ), WRITE );
		if( file.exists() )
			throw new WebException( "ResourceExists", id );
		// mkdir makes only the last level, so a missing parent folder ends in IOFailed.
		if( !file.mkdir() )
			throw new WebException( "IOFailed", "Cannot make " + id );
		ResourceMetadata stored = new ResourceMetadata();
		// Only the title comes from the caller's metadata; the format is always FOLDER_FORMAT.
		stored.setTitle( meta.getTitle() );
		stored.setText( "format", FOLDER_FORMAT );
		if( aclInfo != null )
			stored.setElement( aclInfo );
		if( amInfo != null )
			stored.setElement( amInfo );
		writeMeta( file, stored );
		// The cast holds because a null part yields ResourceMetadata.
		return( (ResourceMetadata)getMetadata( ctx, id, null ) );
	}
	public static ResourceMetadata createCmap( AccountList accounts, Context ctx, ResourceMetadata meta, String id, OMElement cmap, boolean overwrite )
		throws WebException, ParseException, XMLStreamException
	{
		// The cmap is serialized into memory and stored like any other resource.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cmap.serialize( out );
		// Sets the format on the caller's own metadata object.
		meta.setText( "format", CMAP_FORMAT );
		try
		{
			return( createResource( accounts, ctx, meta, id, new ByteArrayInputStream( out.toByteArray() ), overwrite ) );
		}
		catch( IOException e )
		{
			throw new WebException( "IOFailed", e.getMessage() );
		}
	}
	public static ResourceMetadata createResource( AccountList accounts, Context ctx, ResourceMetadata meta, String id, InputStream resource, boolean overwrite )
		throws WebException, IOException, ParseException
	{
		File file = getNewFile( id );
		checkAllowed( accounts, getParentId( id ), WRITE );
		// Without overwrite an existing entry gives ResourceExists; with it, the content is
		// replaced.
		if( file.exists() && !overwrite )
			throw new WebException( "ResourceExists", id );
		// The parent must already be a folder; no folders are made here.
		if( !file.getParentFile().isDirectory() )
			throw new WebException( "ResourceNotFound", getParentId( id ) );
		// Reading an existing sidecar first keeps its ACL and account-manager info on overwrite,
		// changing only the title and format.
		ResourceMetadata stored = readMeta( file );
		stored.setTitle( meta.getTitle() );
		stored.setText( "format", meta.getFormat() );
		writeMeta( file, stored );
		// Commons IO creates or replaces the file and closes the input stream.
		FileUtils.copyInputStreamToFile( resource, file );
		return( (ResourceMetadata)getMetadata( ctx, id, null ) );
	}
	public static ResourceMetadata saveCmap( AccountList accounts, Context ctx, String id, OMElement cmap )
		throws WebException, IOException, XMLStreamException, ParseException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cmap.serialize( out );
		return( saveResource( accounts, ctx, id, new ByteArrayInputStream( out.toByteArray() ) ) );
	}
	public static ResourceMetadata saveResource( AccountList accounts, Context ctx, String id, InputStream resource )
		throws WebException, IOException, ParseException
	{
		// Using getNewFile makes a bad id a ParseException; isFile rejects both folders and
		// missing ids.
		File file = getNewFile( id );
		if( !file.isFile() )
			throw new WebException( "ResourceNotFound", id );
		// Write is checked on the entry itself, whose ACL may be inherited from an ancestor.
		checkAllowed( accounts, id, WRITE );
		// The sidecar is untouched, so the title and format stay as they were.
		FileUtils.copyInputStreamToFile( resource, file );
		return( (ResourceMetadata)getMetadata( ctx, id, null ) );
	}
	public static ResourceMetadata rename( AccountList accounts, Context ctx, String id, String title )
		throws WebException, UnsupportedEncodingException
	{
		File file = getWritableFile( accounts, id );
		ResourceMetadata stored = readMeta( file );
		stored.setTitle( title );
		writeMeta( file, stored );
		return( (ResourceMetadata)getMetadata( ctx, id, null ) );
	}
	public static void delete( AccountList accounts, String id )
		throws WebException
	{
		File file = getWritableFile( accounts, id );
		// deleteQuietly removes a folder with everything in it, sidecars included, and ignores
		// failures.
		FileUtils.deleteQuietly( file );
		// The entry's own sidecar sits in the parent folder, so it is removed separately.
		FileUtils.deleteQuietly( getMetaFile( file ) );
	}
	// The ACL in force: the entry's own, else its nearest ancestor's; null where none stands
	private static AclInfo getAcl( String id )
		throws WebException
	{
		AclInfo acl = (AclInfo)readMeta( getFile( id ) ).getElement( "acl-info" );
		// For "a/b" with no ACL of its own, the search tries "a" and then ""; at the root it stops
		// and returns null if the root has none.
		return( acl != null || id.isEmpty() ? acl : getAcl( getParentId( id ) ) );
	}
	private static boolean isAllowed( AccountList accounts, String id, String permission )
		throws WebException
	{
		AclInfo acl = getAcl( id );
		// With no ACL anywhere up to the root, every permission is granted, even with null
		// accounts.
		if( acl == null )
			return( true );
		HashSet<String> users = new HashSet<String>();
		// Null accounts give an empty set, which is denied wherever an ACL stands.
		if( accounts != null )
			for( XMLElement user : accounts.getElementList() )
				users.add( ( (XMLSimpleElement)user ).get() );
		// An entry matches on its user-id, and each permission must be granted by name, so a write
		// grant does not give read.
		for( XMLElement entry : acl.getElementList() )
			if( entry instanceof XMLCompoundElement && users.contains( ( (XMLCompoundElement)entry ).getText( "user-id" ) ) )
				for( XMLElement granted : ( (XMLCompoundElement)entry ).getElementList() )
					if( granted instanceof Permission && permission.equals( ( (Permission)granted ).get() ) )
						return( true );
		return( false );
	}
	private static void checkAllowed( AccountList accounts, String id, String permission )
		throws WebException
	{
		if( !isAllowed( accounts, id, permission ) )
			throw new WebException( "PermissionDenied", permission + " " + id );
	}
	public static boolean checkPermission( AccountList accounts, String id, Permission permission )
		throws WebException
	{
		return( isAllowed( accounts, id, permission.get() ) );
	}
	public static void canRead( AccountList accounts, String id )
		throws WebException
	{
		checkAllowed( accounts, id, READ );
	}
	public static void setAclInfo( String id, AccountList accounts, AclInfo aclInfo )
		throws WebException
	{
		File file = getWritableFile( accounts, id );
		ResourceMetadata stored = readMeta( file );
		stored.setElement( aclInfo );
		writeMeta( file, stored );
	}
	public static AclInfo getAclInfo( String id, AccountList accounts )
		throws WebException
	{
		canRead( accounts, id );
		// The ACL returned may belong to an ancestor, or be null when none stands.
		return( getAcl( id ) );
	}
	public static ResourceMetadata changeNichoUserId( AccountList accounts, Context ctx, String oldUserId, String newUserId )
		throws WebException, UnsupportedEncodingException
	{
		// Walks the whole tree from the root.
		changeUserId( accounts, "", oldUserId, newUserId );
		return( (ResourceMetadata)getMetadata( ctx, "", null ) );
	}
	// Each ACL that names the old user id needs write on its entry
	private static void changeUserId( AccountList accounts, String id, String oldUserId, String newUserId )
		throws WebException
	{
		File file = getFile( id );
		ResourceMetadata stored = readMeta( file );
		AclInfo acl = (AclInfo)stored.getElement( "acl-info" );
		if( acl != null )
		{
			for( XMLElement entry : acl.getElementList() )
				if( entry instanceof XMLCompoundElement && oldUserId.equals( ( (XMLCompoundElement)entry ).getText( "user-id" ) ) )
				{
					// Write is needed only where the old id appears; a denial throws and ends the
					// walk, and sidecars already written stay changed.
					checkAllowed( accounts, id, WRITE );
					( (XMLCompoundElement)entry ).setText( "user-id", newUserId );
				}
			// The sidecar is rewritten whenever it has an ACL, changed or not.
			writeMeta( file, stored );
		}
		// Every child is visited, files included; their getChildren is empty, so the recursion
		// stops there.
		for( File child : getChildren( file ) )
			changeUserId( accounts, id.isEmpty() ? child.getName() : id + "/" + child.getName(), oldUserId, newUserId );
	}
}
