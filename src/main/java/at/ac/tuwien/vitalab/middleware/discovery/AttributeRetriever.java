/*
 * Builds the attribute table published for a web service by merging the service's own attributes
 * with fixed keys for URL, namespace, id and host id.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;

import java.util.Hashtable;

public class AttributeRetriever {
  public static Hashtable getAttributes(AWebService ws) {
    Hashtable result = new Hashtable();
    ServiceContainer container = ServiceContainer.getLocalServiceContainer();
    // A NullPointerException here, such as from a null attribute map, is swallowed, so only the
    // fixed keys are returned.
    try{
      result.putAll(ws.getAttributes());
    } catch (NullPointerException npe) {
    }
    if (container != null) {
      result.put("url", container.getServiceURL());
    }
    // These puts come after the merge, so they overwrite any same-named attributes from the
    // service.
    result.put("namespace", ws.getServiceNamespace());
    result.put("id", ws.getServiceID());
    result.put("hostid", MiddlewareConfiguration.getHostUUID());
    return result;
  }
  

}
