/*
 * Qualified names in one namespace for the elements of the cmap web service.
 */
package us.quadenia.xml.namespaces;

import javax.xml.namespace.QName;

public class CmapWebServiceNamespace
{
	/**
	 * All these names share this URI, so they differ only by local part.
	 */
	public static final String URI = "http://quadenia.us/cmap/CmapWebService";
	/**
	 * Each name up to RESOURCE is an operation's response element, named after the operation with
	 * "Response" added.
	 */
	public static final QName CREATE_CMAP_RESPONSE = new QName( URI, "createCmapResponse" );
	public static final QName CREATE_FOLDER_RESPONSE = new QName( URI, "createFolderResponse" );
	public static final QName CREATE_RESOURCE_RESPONSE = new QName( URI, "createResourceResponse" );
	public static final QName DELETE_RESPONSE = new QName( URI, "deleteResponse" );
	public static final QName RENAME_RESPONSE = new QName( URI, "renameResponse" );
	public static final QName GET_CMAP_RESPONSE = new QName( URI, "getCmapResponse" );
	public static final QName GET_RESOURCE_RESPONSE = new QName( URI, "getResourceResponse" );
	public static final QName GET_RESOURCE_META_RESPONSE = new QName( URI, "getResourceMetaResponse" );
	public static final QName GET_RESOURCE_META_LIST_RESPONSE = new QName( URI, "getResourceMetaListResponse" );
	public static final QName GET_ROOT_RESOURCE_META_RESPONSE = new QName( URI, "getRootResourceMetaResponse" );
	public static final QName GET_ROOT_RESOURCE_META_LIST_RESPONSE = new QName( URI, "getRootResourceMetaListResponse" );
	public static final QName SAVE_CMAP_RESPONSE = new QName( URI, "saveCmapResponse" );
	public static final QName SAVE_RESOURCE_RESPONSE = new QName( URI, "saveResourceResponse" );
	public static final QName SET_RESOURCE_META_RESPONSE = new QName( URI, "setResourceMetaResponse" );
	public static final QName CHANGE_NICHO_USER_ID_RESPONSE = new QName( URI, "changeNichoUserIdResponse" );
	public static final QName CHECK_PERMISSION_RESPONSE = new QName( URI, "checkPermissionResponse" );
	public static final QName SET_ACL_INFO_RESPONSE = new QName( URI, "setAclInfoResponse" );
	public static final QName GET_ACL_INFO_RESPONSE = new QName( URI, "getAclInfoResponse" );
	/**
	 * RESOURCE is the one name here that does not end in "Response".
	 */
	public static final QName RESOURCE = new QName( URI, "resource" );
}
