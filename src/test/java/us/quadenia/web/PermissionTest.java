/*
 * Checks ACL rules through the web service: who may read or write an entry, how an entry inherits
 * its nearest ancestor's list, and how a user id is renamed. The caller's users go in an
 * account-list, and a request passes if any listed user holds the permission. makeAcls builds the
 * acl tree once, before every test.
 */
package us.quadenia.web;

import static us.quadenia.web.CmapTestServer.call;
import static us.quadenia.web.CmapWebServiceTest.assertHas;
import static us.quadenia.web.CmapWebServiceTest.create;

import org.junit.BeforeClass;
import org.junit.Test;

// ACLs: an entry's own, else its nearest ancestor's; none lets everybody do everything
public class PermissionTest
{
	/**
	 * For example, accounts("ann", "ben") gives
	 * <account-list><user-id>ann</user-id><user-id>ben</user-id></account-list>; with no users the
	 * list is empty.
	 */
	static String accounts( String... users )
	{
		String list = "<account-list>";
		for( String user : users )
			list += "<user-id>" + user + "</user-id>";
		return( list + "</account-list>" );
	}
	/**
	 * One acl-info entry: a user-id, then one permission element per permission.
	 */
	static String entry( String user, String... permissions )
	{
		String entry = "<entry><user-id>" + user + "</user-id>";
		for( String permission : permissions )
			entry += "<permission>" + permission + "</permission>";
		return( entry + "</entry>" );
	}
	static String check( String id, String permission, String... users )
		throws Exception
	{
		// The answer is true, false or a fault.
		return( call( "checkPermission", "<checkPermission><url>" + id + "</url><permission>" + permission + "</permission>" + accounts( users ) + "</checkPermission>" ) );
	}
	// acl: ann reads and writes, ben reads; acl/own: cid reads and writes
	@BeforeClass
	public static void makeAcls()
		throws Exception
	{
		String acl = "<acl-info>" + entry( "ann", "read", "write" ) + entry( "ben", "read" ) + "</acl-info>";
		assertHas( create( "createFolder", "acl", "Acl", acl + "<acc-manager-info><name>local</name></acc-manager-info>" ), "<acc-manager-info><name" );
		// Created as ann, who has write on acl; acl/inherits gets no list of its own.
		create( "createCmap", "acl/inherits", "Map", "<cmap/>" + accounts( "ann" ) );
		create( "createResource", "acl/own", "Own", "<data>SGk=</data>" + accounts( "ann" ) );
		// ann replaces acl/own's list with cid alone, so ann's entry on acl no longer reaches
		// acl/own.
		assertHas( call( "setAclInfo", "<setAclInfo><url>acl/own</url>" + accounts( "ann" ) + "<acl-info>" + entry( "cid", "read", "write" ) + "</acl-info></setAclInfo>" ), ">true<" );
	}
	@Test
	public void aclInfoComesBack()
		throws Exception
	{
		create( "createResource", "free", "Free", "<data>SGk=</data>" );
		// Neither free nor root has an ACL, so a setAclInfo with no accounts is allowed.
		assertHas( call( "setAclInfo", "<setAclInfo><url>free</url><acl-info>" + entry( "dan", "read" ) + "</acl-info></setAclInfo>" ), ">true<" );
		assertHas( call( "getAclInfo", "<getAclInfo><url>free</url>" + accounts( "dan" ) + "</getAclInfo>" ), entry( "dan", "read" ) );
		assertHas( call( "getAclInfo", "<getAclInfo><url>acl/own</url>" + accounts( "cid" ) + "</getAclInfo>" ), "<user-id>cid</user-id><permission>read</permission><permission>write</permission>" );
		assertHas( call( "getAclInfo", "<getAclInfo><url>acl</url>" + accounts( "ben" ) + "</getAclInfo>" ), "<user-id>ann</user-id>", "<user-id>ben</user-id>" );
	}
	@Test
	public void checkPermissionFollowsTheRules()
		throws Exception
	{
		assertHas( check( "acl", "write", "ann" ), ">true<" );
		assertHas( check( "acl", "write", "ben" ), ">false<" );
		assertHas( check( "acl/inherits", "write", "ann" ), ">true<" );
		// ann, who is not in acl/own's list, gets a PermissionDenied fault, while ben on acl, who
		// may read but not write, gets false.
		assertHas( check( "acl/own", "write", "ann" ), "PermissionDenied" );
		assertHas( check( "acl/own", "write", "cid" ), ">true<" );
		// Root has no ACL, so even an empty account list may write.
		assertHas( check( "", "write" ), ">true<" );
		assertHas( call( "checkPermission", "<checkPermission><url>acl</url></checkPermission>" ), "ParseError" );
	}
	@Test
	public void readingNeedsRead()
		throws Exception
	{
		for( String operation : new String[] { "getCmap", "getResource", "getResourceMeta", "getResourceMetaList" } )
		{
			// eve has no entry anywhere up the chain and is refused; ben reads through acl's
			// inherited entry.
			assertHas( call( operation, "<" + operation + "><url>acl/inherits</url>" + accounts( "eve" ) + "</" + operation + ">" ), "PermissionDenied" );
			assertHas( call( operation, "<" + operation + "><url>acl/inherits</url>" + accounts( "ben" ) + "</" + operation + ">" ), "Response" );
		}
	}
	@Test
	public void writingNeedsWrite()
		throws Exception
	{
		String ben = accounts( "ben" );
		// ben only reads under acl, so each write operation is refused, including creating a child
		// and setting an ACL.
		assertHas( create( "createResource", "acl/new", "New", "<data>SGk=</data>" + ben ), "PermissionDenied" );
		assertHas( call( "saveCmap", "<saveCmap><url>acl/inherits</url><cmap/>" + ben + "</saveCmap>" ), "PermissionDenied" );
		assertHas( call( "saveResource", "<saveResource><url>acl/own</url><data>SGk=</data>" + ben + "</saveResource>" ), "PermissionDenied" );
		assertHas( call( "rename", "<rename><url>acl/inherits</url><title>T</title>" + ben + "</rename>" ), "PermissionDenied" );
		assertHas( call( "delete", "<delete><url>acl/inherits</url>" + ben + "</delete>" ), "PermissionDenied" );
		assertHas( call( "setAclInfo", "<setAclInfo><url>acl</url>" + ben + "<acl-info/></setAclInfo>" ), "PermissionDenied" );
		// ann, who has write on acl, may rename the cmap that inherits from it.
		assertHas( call( "rename", "<rename><url>acl/inherits</url><title>T</title>" + accounts( "ann" ) + "</rename>" ), "<title>T</title>" );
	}
	@Test
	public void changeNichoUserIdRenamesTheUserInEveryAcl()
		throws Exception
	{
		create( "createFolder", "nicho", "Nicho", "<acl-info>" + entry( "old", "read", "write" ) + entry( "reader", "read" ) + "</acl-info>" );
		// This passes because one of the two users, old, holds write.
		assertHas( check( "nicho", "write", "old", "reader" ), ">true<" );
		// reader is refused; old renaming itself succeeds, and the answer carries the root
		// metadata.
		assertHas( call( "changeNichoUserId", "<changeNichoUserId><old>old</old><new>new</new>" + accounts( "reader" ) + "</changeNichoUserId>" ), "PermissionDenied" );
		assertHas( call( "changeNichoUserId", "<changeNichoUserId><old>old</old><new>new</new>" + accounts( "old" ) + "</changeNichoUserId>" ), "<title>Test store</title>" );
		assertHas( check( "nicho", "write", "new" ), ">true<" );
		// old's entries now belong to new, so neither old nor reader, who only reads, has write.
		assertHas( check( "nicho", "write", "old", "reader" ), ">false<" );
		assertHas( call( "changeNichoUserId", "<changeNichoUserId><old>old</old></changeNichoUserId>" ), "ParseError" );
	}
}
