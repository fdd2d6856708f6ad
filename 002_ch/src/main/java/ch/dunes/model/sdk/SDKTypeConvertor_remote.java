/*
 * Converts SDK finder objects to and from string form outside the server context. toObject reads
 * either a URI or, when the string is not a valid URI, a properties string with id, namespace and
 * type. It then resolves the object through the IVSOFactory, and an object that is not found
 * becomes a NotFoundObject holding the original string. toString reverses this, writing a URI for
 * a FinderResult or the saved string for a NotFoundObject, so unresolved values survive a round
 * trip. Both directions reject a Server-mode context.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Displayable;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.PropertiesConvertor;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Hashtable;

public class SDKTypeConvertor_remote implements Convertor, Displayable {

  public Object toObject(String stringRepresentation, IObjectFactory objectFactory, ConvertorContext context) throws ConvertorException {
      // This check runs first, so a Server-mode context fails even for a null or empty string.
      if (context.getMode() == ConvertorContext.Mode.Server) {
        throw new ConvertorException("Context mode '"+context.getMode()+"' is not available");
      }
      
      Object result = null;
      String id = "";
      String type = "";
      
      try {
          // A null or empty string skips the lookup and returns null, not a NotFoundObject.
          if (stringRepresentation != null && !"".equals(stringRepresentation)) {
            URI objectUri = new URI(stringRepresentation);
            id = objectUri.getId();
            type = objectUri.getDunesObjectName();
            // Any exception from this call, a ConvertorException included, reaches the generic
            // handler below and comes back wrapped in a new ConvertorException.
            result = findForId(stringRepresentation, objectFactory, id, type);            
          }
      }
      catch (MalformedURIException e) {
          // not a URI: fall back to the properties representation
          Hashtable<String, String> objectProperties = extractObjectProperties(stringRepresentation, objectFactory, context);
          // Exceptions thrown inside this catch block are not handled by the sibling catch below.
          // A ConvertorException from property extraction or lookup therefore propagates
          // unchanged.
          id = objectProperties.get("id");
          type = objectProperties.get("type");
          result = findForId(stringRepresentation, objectFactory, id, type);          
      }
      catch (Exception e) {
          throw new ConvertorException("Cannot convert to object, reason: " + e.getMessage(), e);
      }
      return result;
  }
  
  private Hashtable<String, String> extractObjectProperties(String stringRepresentation, IObjectFactory objectFactory, ConvertorContext context) throws ConvertorException{

      Hashtable<String, String> properties = new Hashtable<String, String>();
      PropertiesConvertor convertor = new PropertiesConvertor(new TypeConverter.NotConvertingObjectConvertor());

      try {
          // A missing id, namespace or type key makes get return null, and the .value access then
          // throws. That failure, like any parse failure, ends in the Corrupted data exception.
          Hashtable<String, Type.TypeValueHolder> prop = (Hashtable<String, Type.TypeValueHolder>)convertor.toObject(stringRepresentation, objectFactory, context);
          String id = prop.get("id").value;
          // Example: namespace "ns" and type "Item" give "DynamicTypes:ns.Item". The id is copied
          // unchanged.
          String type = "DynamicTypes:" + prop.get("namespace").value+"."+prop.get("type").value;

          properties.put("id", id);
          properties.put("type", type);

      }
      catch(Exception ex) {
          throw new ConvertorException("Corrupted data: '" + stringRepresentation + "'", ex);
      }
      return properties;
  }
  

  private Object findForId(String stringRepresentation, IObjectFactory objectFactory, String id, String type) throws ConvertorException {
      Object result = null;
      try {        
          // The lookup always uses REMOTE_CONTEXT, not the context passed to toObject. A factory
          // that is not an IVSOFactory fails the cast, and that failure is reported as a
          // ConvertorException.
          result = ((IVSOFactory)objectFactory).findForId(type, id, ConvertorContext.REMOTE_CONTEXT);
          if (result != null) {
                return result;
            }         
            // The NotFoundObject keeps the type and the original string, so toString and
            // toDisplayValue can reproduce the input.
            return new NotFoundObject(type, stringRepresentation);
      }
      catch (Exception e) {
          throw new ConvertorException("Cannot convert to object, reason: " + e.getMessage(), e);
      }
  }


  public void toString(StringBuffer buffer, Object obj, ConvertorContext context) throws ConvertorException {
    if (context.getMode() == ConvertorContext.Mode.Server) {
      throw new ConvertorException("Context mode '"+context.getMode()+"' is not available");
    }
    
    if (obj instanceof FinderResult) {
      String id = ((FinderResult)obj).getId();
      String type = ((FinderResult)obj).getType();
      // The URI is built from the result's type and id.
      URI uri = URIGenerator.toUri(type, id);
      buffer.append(uri.toString());
    }
    else if (obj instanceof NotFoundObject) {
      buffer.append(((NotFoundObject)obj).getOriginalStringRepresentation());
    }
    else {
      // Any other object, null included, is rejected.
      throw new ConvertorException("Not a FinderResult Object : "+obj);
    }
  }

  /**
   * The string form is displayed unchanged.
   */
  public String toDisplayValue(String stringRepresentation) {
    return stringRepresentation;
  }

  public String toDisplayValue(Object obj) {
    String name = null;
    if(obj instanceof NotFoundObject) {
      name = ((NotFoundObject)obj).getOriginalStringRepresentation();
    }
    else if(obj != null) {
      // Any non-null object other than a NotFoundObject is cast to FinderResult. Its name property
      // is preferred, with the id as fallback; a null obj yields null.
      name = ((FinderResult)obj).get("name");      
      if(name == null) {
          name = ((FinderResult)obj).getId();
      }
    }
    return name;
  }
}
