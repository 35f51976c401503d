/*
 * Exposes concept-map storage operations as Axis2 web-service methods, each taking an OMElement
 * request and returning an OMElement response. Every method reads its parameters in order from one
 * iterator over the request and checks the required ones. It turns a resource URL into a resource
 * id, passes the work to CmapServerFacade with the caller's optional AccountList, and wraps any
 * returned metadata, list, stream or flag in a response element built by XMLSerializer. Caught
 * exceptions are printed and rethrown as an AxisFault carrying an Error code such as ParseError,
 * IOFailed, InternalError or ConfigError. The servlet-wide Context is fetched on each call, and
 * the serializer flag is the only state held between calls.
 */
package us.quadenia.web.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

import us.quadenia.cmap.facade.CmapServerFacade;
import us.quadenia.commons.Context;
import us.quadenia.web.WebServlet;
import us.quadenia.xml.XMLCompoundElement;
import us.quadenia.xml.XMLElement;
import us.quadenia.xml.XMLSerializer;
import us.quadenia.xml.XMLSimpleElement;
import us.quadenia.xml.namespaces.AccManagerInfo;
import us.quadenia.xml.namespaces.AccountList;
import us.quadenia.xml.namespaces.AclInfo;
import us.quadenia.xml.namespaces.CmapWebServiceNamespace;
import us.quadenia.xml.namespaces.Error;
import us.quadenia.xml.namespaces.List;
import us.quadenia.xml.namespaces.Permission;
import us.quadenia.xml.namespaces.ResourceMetadata;
import us.quadenia.xml.namespaces.SimpleMetadata;
import us.quadenia.xml.namespaces.WebException;

public class CmapWebService{

    /**
     * Passed to every XMLSerializer this class builds. It is only assigned here, so every response
     * is serialized with it set to false.
     */
    private boolean optimize=false;
    
    /**
     * Creates a concept map from parameters read in this fixed order: resource metadata, resource
     * URL, the map body as a raw OMElement, then the account list. The response carries the
     * metadata the facade returns, not the one sent in. When the facade returns null, the response
     * is an empty CREATE_CMAP_RESPONSE element rather than a fault.
     */
    public OMElement createCmap(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.CREATE_CMAP_RESPONSE);
        try{
            // The iterator is consumed by position, so each getNextParam call must stay in the
            // request's parameter order. Reordering these lines would bind values to the wrong
            // variables or fail the casts.
            Iterator it = WebServiceHelper.getParameters(elem);
            ResourceMetadata resourceMetadata = (ResourceMetadata)WebServiceHelper.getNextParamXMLElement(it);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            OMElement omElem = WebServiceHelper.getNextParamOMElement(it);
            // The account list is not part of the null check below, so a null here reaches the
            // facade as is.
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            // Only these three parameters are required. The WebException thrown here lands in the
            // WebException catch and becomes a fault carrying its Error.
            if(resourceMetadata==null || resourceUrl==null || omElem==null) throw new WebException("ParseError");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;
			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path
				//the ids of the new resources are the same resource urls
				
			}

            // A null id skips creation and leaves resourceMetadata as the request's value, which
            // is non-null after the check above. That input metadata is then added to the response
            // unchanged.
            if(resId!=null)
				resourceMetadata = CmapServerFacade.createCmap(accountList,context, resourceMetadata, resId, omElem, false);

            if(resourceMetadata!=null)
                resp.getElementList().add(resourceMetadata);

        }catch (MalformedURLException ex) {
            // Each handler prints the stack trace and converts the exception into an AxisFault.
            // Malformed input maps to ParseError and stream problems map to IOFailed.
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(ParseException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch (WebException ex) {
            ex.printStackTrace();
            // A WebException already carries its Error, so that Error is forwarded instead of
            // being built from the message.
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(XMLStreamException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }

        // Serialization sits after the try, so only a response built by a call that threw nothing
        // reaches this point. Every failure has already left the method as an AxisFault.
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }



    /**
     * Creates a folder. After the metadata and the URL come up to three optional XML parameters,
     * and their roles are decided by type rather than position. An AccountList and an AclInfo may
     * each be present or absent, and the next remaining slot is taken as the AccManagerInfo.
     */
    public OMElement createFolder(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.CREATE_FOLDER_RESPONSE);
        try{
            Iterator it = WebServiceHelper.getParameters(elem);
            ResourceMetadata resourceMetadata = (ResourceMetadata)WebServiceHelper.getNextParamXMLElement(it);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            XMLElement elem1 = WebServiceHelper.getNextParamXMLElement(it);
            XMLElement elem2 = WebServiceHelper.getNextParamXMLElement(it);
            XMLElement elem3 = WebServiceHelper.getNextParamXMLElement(it);

            AclInfo aclInfo=null;
            AccountList accountList=null;
            AccManagerInfo amInfo=null;

            // Example traces: [AccountList, AccManagerInfo] gives accountList=elem1 and
            // amInfo=elem2, leaving aclInfo null. [AclInfo, AccManagerInfo] takes the else branch
            // with aclInfo=elem1 and amInfo=elem2. [AccManagerInfo] alone gives amInfo=elem1.
            // Casting an empty slot that came back null yields null, so the manager info may be
            // missing.
            if(elem1 instanceof AccountList){
                accountList = (AccountList)elem1;
                if(elem2 instanceof AclInfo){
                    aclInfo = (AclInfo)elem2;
                    amInfo = (AccManagerInfo)elem3;
                }else
                    amInfo = (AccManagerInfo)elem2;
            }else{
                if(elem1 instanceof AclInfo){
                    aclInfo = (AclInfo)elem1;
                    amInfo = (AccManagerInfo)elem2;
                }else
                    amInfo = (AccManagerInfo)elem1;
            }

            // No body is required here, unlike createCmap, and all three optional parameters may
            // be null.
            if(resourceMetadata==null || resourceUrl==null) throw new WebException("ParseError");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;
			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path
				//the ids of the new resources are the same resource urls

			}

            // This uses the same fallback as createCmap: with a null id the facade is skipped and
            // the request's metadata is returned.
            if(resId!=null)
				resourceMetadata = CmapServerFacade.createFolder(accountList,context, resId, resourceMetadata, aclInfo, amInfo);

            
            if(resourceMetadata!=null)
                resp.getElementList().add(resourceMetadata);

        }catch (WebException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            // An encoding failure is reported as InternalError here. rename and the list methods
            // report the same exception as IOFailed.
            throw WebServiceHelper.getAxisFault(new Error("InternalError", ex.getMessage()));

        }catch(ParseException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }





    /**
     * Creates a non-map resource whose content arrives as an InputStream. The stream is read
     * third, after the metadata and the URL, and the account list comes last.
     */
    public OMElement createResource(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.CREATE_RESOURCE_RESPONSE);
        try{
            Iterator it = WebServiceHelper.getParameters(elem);
			ResourceMetadata resourceMetadata = (ResourceMetadata)WebServiceHelper.getNextParamXMLElement(it);
			String resourceUrl = WebServiceHelper.getNextParamString(it);
			// The stream is handed to the facade as is, and this method never closes it itself.
			InputStream resource = WebServiceHelper.getNextParamStream(it);
            AccountList accountList = (AccountList)WebServiceHelper.getNextParamXMLElement(it);

			if(resourceMetadata==null || resourceUrl==null || resource==null)
				throw new WebException("ParseError");

			Context context = WebServlet.getContext();
			String resId=resourceUrl;
			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path
				//the ids of the new resources are the same resource urls

			}

			// When the id resolves to null the facade is not called, and the request's metadata is
			// returned as the response.
			if(resId!=null){
				resourceMetadata = CmapServerFacade.createResource(accountList,context, resourceMetadata, resId, resource, false);
			}
			
			if(resourceMetadata!=null)
				resp.getElementList().add(resourceMetadata);
            
		}catch (WebException ex) {
			ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(IOException ex){
			// IOException covers failures reading or storing the stream and maps to IOFailed.
			// MalformedURLException is a subclass of IOException, so its catch must come before
			// this broader one for it to keep its ParseError mapping.
			ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
		}catch(ParseException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }
        
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Deletes the resource named by a URL or a relative path. The response is an empty
     * DELETE_RESPONSE element, so success shows only as the absence of a fault.
     */
    public OMElement delete(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.DELETE_RESPONSE);
        try{
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            if(resourceUrl==null) throw new WebException("ParseError");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;
			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}

			// An id that cannot be resolved is an error here, reported as ResourceNotFound, unlike
			// the create methods.
			if(resId==null)
				throw new WebException("ResourceNotFound");
			
			// Only the account list and the id are passed for deletion; the context is not.
			CmapServerFacade.delete(accountList,resId);


        }catch (WebException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Renames a resource to a new title and returns the metadata the facade gives back. Parameters
     * are the URL, the title and the account list.
     */
    public OMElement rename(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.RENAME_RESPONSE);
        try{
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            String title = WebServiceHelper.getNextParamString(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            // A title that is empty or only whitespace is rejected. For example, '  ' trims to
            // length 0 and fails, while '  Plan ' passes and is stored as 'Plan'.
            if(resourceUrl==null || title==null || title.trim().length()<=0)
                throw new WebException("ParseError");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;
			String newTitle=title.trim();
			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}

			if(resId==null)
				throw new WebException("ResourceNotFound");

			ResourceMetadata resourceMetadata=CmapServerFacade.rename(accountList, context, resId, newTitle);

			if(resourceMetadata!=null)
				resp.getElementList().add(resourceMetadata);

        }catch (WebException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
		}catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }
        
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    
    /**
     * Returns a stored concept map. Existence is checked before fetching, and a null fetch result
     * is also treated as ResourceNotFound, so a response without a fault always carries the map.
     */
    public OMElement getCmap(OMElement elem) throws AxisFault{
        XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_CMAP_RESPONSE);
		OMElement ret=null;
		OMElement cmap = null;
        try{
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            if(resourceUrl==null) throw new WebException("ParseError", "Missing parameter resource-url");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;

			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}

            // The short-circuit keeps exists from being called with a null id.
            if(resId==null || !CmapServerFacade.exists(resId))
                throw new WebException("ResourceNotFound");

            cmap = CmapServerFacade.getCmap(accountList, resId);
           
			if(cmap==null)
				throw new WebException("ResourceNotFound");

        }catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch (WebException ex) {
			ex.printStackTrace();
			throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(XMLStreamException ex){
			ex.printStackTrace();
			throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }catch(FactoryConfigurationError ex){
			// FactoryConfigurationError extends Error rather than Exception, so only a catch that
			// names it can handle it. It is reported as ConfigError.
			ex.printStackTrace();
			throw WebServiceHelper.getAxisFault(new Error("ConfigError", ex.getMessage()));
        }
        
        // The map is a raw OMElement rather than an XMLElement, so it cannot go into resp's
        // element list. It is appended as a child of the serialized response after toXML instead.
        ret = new XMLSerializer(optimize).toXML(resp);
        if(cmap!=null)
            ret.addChild(cmap);
        return ret;
    }

    /**
     * Returns a resource's content as a stream wrapped in a RESOURCE element. The resource must
     * exist and the fetch must yield a stream, otherwise the call ends in a ResourceNotFound
     * fault.
     */
    public OMElement getResource(OMElement elem) throws AxisFault{

        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_RESOURCE_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);


            if(resourceUrl==null) throw new WebException("ParseError", "Missing parameter resource-url");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;
            // The part name is parsed only from absolute URLs. For a relative path it stays null,
            // and the facade is asked for the resource with no part.
            String part = null;


			try{
				URL url=new URL(resourceUrl);				
                resId = WebServiceHelper.getId(context, url);
                // This runs only after getId returns, so a part is parsed from the same URL the id
                // came from.
                part = context.parsePartName(url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
                
			}	
		
			if(resId==null || !CmapServerFacade.exists(resId)) throw new WebException("ResourceNotFound");

			InputStream resourceStream=CmapServerFacade.getResource(accountList,resId, part);

			if(resourceStream==null)
				throw new WebException("ResourceNotFound");

            // The stream becomes the element's value, and how it is written out is left to
            // XMLSerializer.
            XMLSimpleElement resource = new XMLSimpleElement(CmapWebServiceNamespace.RESOURCE, resourceStream);
            resp.getElementList().add(resource);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch (WebException ex) {
			ex.printStackTrace();
			throw WebServiceHelper.getAxisFault(ex.getError());
        }
      
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }


    /**
     * Returns a resource's metadata. A missing resource gives an empty response rather than a
     * fault, which differs from getRootResourceMeta.
     */
    public OMElement getResourceMeta(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_RESOURCE_META_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

			if(resourceUrl==null) throw new WebException("ParseError", "Missing parameter resource-url");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;

			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}
			
			System.out.println("CmapWebService::getResourceMeta id="+resId);
			ResourceMetadata meta=null;
			// getMetadata returns SimpleMetadata, and only a ResourceMetadata instance is used.
			// Any other subtype is handled the same as not found.
			if(resId!=null){
				SimpleMetadata meta1=CmapServerFacade.getMetadata(context, resId, null);
				if(meta1 instanceof ResourceMetadata)
					meta=(ResourceMetadata)meta1;
			}
				

			if(meta!=null){
				// The read check runs after the metadata is fetched but before it is added.
				// Nothing it returns is used, so only an exception thrown by it keeps the metadata
				// out of the response.
				CmapServerFacade.canRead(accountList,resId);
				resp.getElementList().add(meta);
			}else
				System.out.println("CmapWebService::getResourceMeta Resource="+resId+" doesn't exist ");

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }catch (Exception ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("InternalError", ex.getMessage()));
        }
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

	/**
	 * Lists the resources under the given location. A null URL is not an error here: the whole
	 * body is skipped and an empty response is returned.
	 */
	public OMElement getResourceMetaList(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_RESOURCE_META_LIST_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

			if(resourceUrl!=null){

            Context context = WebServlet.getContext();
			String resId=resourceUrl;

			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}

			List list=null;
			// With a null id or a null list from the facade, the response stays empty.
			if(resId!=null)
				list=CmapServerFacade.getList(accountList, context, resId);

			if(list!=null)
				resp.getElementList().add(list);

			}

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Returns metadata for the server root. The root id is looked up from the path '/' rather than
     * taken from the request, so the only parameter read is the account list.
     */
    public OMElement getRootResourceMeta(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_ROOT_RESOURCE_META_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);           
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            Context context = WebServlet.getContext();
			String resId=CmapServerFacade.getId("/");
			
			ResourceMetadata meta=null;

			if(resId!=null){
				// The read check comes before the metadata lookup here, the reverse of
				// getResourceMeta. An exception from it stops the lookup entirely.
				CmapServerFacade.canRead(accountList, resId);
				SimpleMetadata meta1=CmapServerFacade.getMetadata(context, resId, null);

				if(meta1 instanceof ResourceMetadata){
					meta=(ResourceMetadata)meta1;
					// The title in the response is replaced with the server name, whatever title
					// the root metadata held.
					meta.setTitle(CmapServerFacade.getServerName());
				}
			}

			// A missing or non-ResourceMetadata root is a ResourceNotFound fault here, unlike
			// getResourceMeta.
			if(meta!=null)
				resp.getElementList().add(meta);
			else
				throw new WebException("ResourceNotFound");
			

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }


	/**
	 * Lists the root's contents, with the root id taken from getId("/"). A null id or a null list
	 * gives an empty response.
	 */
	public OMElement getRootResourceMetaList(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_ROOT_RESOURCE_META_LIST_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);           
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            Context context = WebServlet.getContext();
			String resId=CmapServerFacade.getId("/");			

			List list=null;
			if(resId!=null)
				list=CmapServerFacade.getList(accountList, context, resId);
			
			if(list!=null)
				resp.getElementList().add(list);
			
        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Overwrites a map's content with the OMElement body. Parameters are the URL, the body and the
     * account list.
     */
    public OMElement saveCmap(OMElement elem) throws AxisFault{
       OMElement ret = null;
       XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.SAVE_CMAP_RESPONSE);
       try{
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            OMElement omElem = WebServiceHelper.getNextParamOMElement(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            if(resourceUrl==null || omElem==null) throw new WebException("ParseError");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;
			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
				
			}		
			
			ResourceMetadata resourceMeta=null;

			// With a null id nothing is saved and the response is empty. createCmap instead
			// returns the input metadata in that case.
			if(resId!=null){				
				resourceMeta = CmapServerFacade.saveCmap(accountList, context, resId, omElem);
			}
			
			if(resourceMeta!=null)
				resp.getElementList().add(resourceMeta);           

        }catch (WebException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch (IOException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }catch (XMLStreamException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }catch(ParseException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }
        
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Replaces a resource's content with the streamed bytes. Parameters are the URL, the stream
     * and the account list, and the first two are required.
     */
    public OMElement saveResource(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.SAVE_RESOURCE_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);           
            InputStream resource = WebServiceHelper.getNextParamStream(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            if(resourceUrl==null  || resource==null) throw new WebException("ParseError");


            Context context = WebServlet.getContext();
			String resId=resourceUrl;
			try{
				URL url=new URL(resourceUrl);				
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
                
			}
			
			ResourceMetadata resourceMeta=null;
            // A null id skips the save and leaves the response empty; otherwise the facade's
            // returned metadata, if any, is sent back.
            if(resId!=null){				
                resourceMeta = CmapServerFacade.saveResource(accountList, context, resId, resource);
            }
						
			if(resourceMeta!=null)
				resp.getElementList().add(resourceMeta);

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch (MalformedURLException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch (IOException ex) {
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("IOFailed", ex.getMessage()));
        }catch(ParseException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

	/**
	 * Reads a ResourceMetadata followed by the account list, in that order, and the metadata is
	 * required.
	 */
	public OMElement setResourceMeta(OMElement elem) throws AxisFault{
        OMElement ret = null;
		XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.SET_RESOURCE_META_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            ResourceMetadata resourceMeta = (ResourceMetadata)WebServiceHelper.getNextParamXMLElement(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);

           
			if(resourceMeta==null) throw new WebException("ParseError", "Missing parameter part or res-meta");
				
			// The metadata is placed in the response as received.
			resp.getElementList().add(resourceMeta);
			

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }
       
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Replaces one user id with another through the facade. No resource URL is involved, so there
     * is no id resolution. Both ids are required and the account list may be null.
     */
    public OMElement changeNichoUserId(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.CHANGE_NICHO_USER_ID_RESPONSE);
        try{
            Iterator it = WebServiceHelper.getParameters(elem);
            String oldUserId = WebServiceHelper.getNextParamString(it);
            String newUserId = WebServiceHelper.getNextParamString(it);
            AccountList accountList = (AccountList)WebServiceHelper.getNextParamXMLElement(it);

            if(oldUserId==null || newUserId==null)
                throw new WebException("ParseError", "Missing parameter");

            Context context = WebServlet.getContext();

            ResourceMetadata meta = CmapServerFacade.changeNichoUserId(accountList, context, oldUserId, newUserId);
            
            if(meta!=null)
                resp.getElementList().add(meta);

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("InternalError", ex.getMessage()));
        }
        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Reports whether the accounts hold a given permission on a resource. The response is a simple
     * element whose text is 'true' or 'false'.
     */
    public OMElement checkPermission(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLSimpleElement resp = new XMLSimpleElement(CmapWebServiceNamespace.CHECK_PERMISSION_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            Permission permission = (Permission)WebServiceHelper.getNextParamXMLElement(it);
            AccountList accountList= (AccountList)WebServiceHelper.getNextParamXMLElement(it);


            if(resourceUrl==null || permission==null) throw new WebException("ParseError", "Missing parameter resource-url");

            Context context = WebServlet.getContext();
			String resId=resourceUrl;

			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}

			

			System.out.println("CmapWebService::checkPermission id="+resId);
			// The permission result is computed first and canRead is called afterwards. If canRead
			// throws a WebException, the computed result is discarded and a fault is returned
			// instead.
			boolean result=CmapServerFacade.checkPermission(accountList, resId, permission);
			CmapServerFacade.canRead(accountList,resId);
			resp.set(result ? "true" : "false");

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

    /**
     * Applies ACL settings to a resource and answers 'true' once the facade call returns normally.
     */
    public OMElement setAclInfo(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLSimpleElement resp = new XMLSimpleElement(CmapWebServiceNamespace.SET_ACL_INFO_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            XMLElement elem1 = WebServiceHelper.getNextParamXMLElement(it);
            XMLElement elem2 = WebServiceHelper.getNextParamXMLElement(it);

            AclInfo aclInfo=null;
            AccountList accountList=null;

            // Parameter types decide the roles. [AccountList, AclInfo] fills both, and [AclInfo]
            // alone gives aclInfo=elem1 with no accounts. [AccountList] alone leaves aclInfo null
            // and fails the check below. A slot of any other type is ignored rather than cast.
            if(elem1 instanceof AccountList){
                accountList = (AccountList)elem1;
                if(elem2 instanceof AclInfo)
                    aclInfo = (AclInfo)elem2;
            }else{
                if(elem1 instanceof AclInfo)
                    aclInfo = (AclInfo)elem1;
            }

            if(resourceUrl==null || aclInfo==null) throw new WebException("ParseError");


            Context context = WebServlet.getContext();
			String resId=resourceUrl;

			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}

			// 'false' is answered only when the id resolves to null. A WebException from the
			// facade surfaces as a fault, not as 'false'.
			boolean result=false;

			if(resId!=null){
				CmapServerFacade.setAclInfo(resId, accountList, aclInfo);
				result=true;
			}

			resp.set(result ? "true" : "false");

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }

	/**
	 * Returns a resource's ACL. The second parameter counts only if it is an AccountList;
	 * otherwise the facade receives null accounts.
	 */
	public OMElement getAclInfo(OMElement elem) throws AxisFault{
        OMElement ret = null;
        XMLCompoundElement resp = new XMLCompoundElement(CmapWebServiceNamespace.GET_ACL_INFO_RESPONSE);
        try {
            Iterator it = WebServiceHelper.getParameters(elem);
            String resourceUrl = WebServiceHelper.getNextParamString(it);
            XMLElement elem1 = WebServiceHelper.getNextParamXMLElement(it);

            
            AccountList accountList=null;

            if(elem1 instanceof AccountList){
                accountList = (AccountList)elem1;
            }

            if(resourceUrl==null) throw new WebException("ParseError");


            Context context = WebServlet.getContext();
			String resId=resourceUrl;

			try{
				URL url=new URL(resourceUrl);
                resId = WebServiceHelper.getId(context, url);
            }catch(MalformedURLException ex){
                //resource url is relative path, used as the id
			}		


			// With a null id or a null ACL from the facade, the response is an empty
			// GET_ACL_INFO_RESPONSE element.
			if(resId!=null){
				AclInfo aclInfo= CmapServerFacade.getAclInfo(resId, accountList);
				if(aclInfo!=null)
					resp.getElementList().add(aclInfo);
			}         

        }catch(WebException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(ex.getError());
        }catch(MalformedURLException ex){
            ex.printStackTrace();
            throw WebServiceHelper.getAxisFault(new Error("ParseError", ex.getMessage()));
        }

        ret = new XMLSerializer(optimize).toXML(resp);
        return ret;
    }    
	
}
