/*
 * Reads the parameters of a web-service operation one by one from its element's child iterator, as
 * text, base64 streams or XMLElement trees, finds the entry id of a request URL, and turns Error
 * elements into AxisFaults. Callers take parameters in order from one iterator, and a missing
 * parameter reads as null.
 */
package us.quadenia.web.services;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

import us.quadenia.commons.Context;
import us.quadenia.xml.XMLDeserializer;
import us.quadenia.xml.XMLElement;
import us.quadenia.xml.namespaces.Error;
import us.quadenia.xml.namespaces.WebException;

// The parameters of an operation are the child elements of its element, taken by position
public class WebServiceHelper{

    public static Iterator getParameters(OMElement elem){
        return elem.getChildElements();
    }

    public static OMElement getNextParamOMElement(Iterator it){
        // Null once the parameters run out, so trailing parameters are optional.
        return it.hasNext() ? (OMElement)it.next() : null;
    }

    public static String getNextParamString(Iterator it){
        OMElement param = getNextParamOMElement(it);
        return param==null ? null : param.getText();
    }

    public static InputStream getNextParamStream(Iterator it){
        String param = getNextParamString(it);
        // The MIME decoder skips line breaks in the base64 text.
        return param==null ? null : new ByteArrayInputStream(Base64.getMimeDecoder().decode(param));
    }

    public static XMLElement getNextParamXMLElement(Iterator it) throws WebException{
        OMElement param = getNextParamOMElement(it);
        try{
            // A stream error while reading the parameter becomes a WebException with code
            // ParseError.
            return param==null ? null : XMLDeserializer.fromXML(param.getXMLStreamReader());
        }catch(XMLStreamException ex){
            throw new WebException("ParseError", ex.getMessage());
        }
    }

    //the id named by the url's id query element, else by its path under the context's root
    public static String getId(Context context, URL url){
        String id = Context.parseQueryElement(url, Context.OBJECT_ID_QUERY_ELEMENT);
        // The trailing slash lets the root itself match: with root path "/cmap/", "/cmap/a/b"
        // becomes "/cmap/a/b/", then "a/b/", then "a/b".
        String path = URI.create(url.toString()).getPath() + "/";
        String root = context.getRootUrl().getPath();
        // A path outside the root gives null when no id query element is present.
        if(id!=null || !path.startsWith(root))
            return id;
        return path.substring(root.length()).replaceAll("/+$", "");
    }

    public static AxisFault getAxisFault(Error error){
        // The message is "code: message", or just the code when the Error has no message.
        return new AxisFault(error.getMessage()==null ? error.getCode() : error.getCode() + ": " + error.getMessage());
    }
}
