/*
 * Invokes the getContextInfo operation of a discovered sensor service remotely, with the query as
 * its only argument, and returns the reply as a Vector.
 */
package at.ac.tuwien.vitalab.cosine.processing.storage;

import at.ac.tuwien.vitalab.middleware.discovery.InactiveServiceException;
import at.ac.tuwien.vitalab.middleware.discovery.MissingServiceAttributeException;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import edu.wustl.mobilab.sliver.soap.MustUnderstandException;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

public class QueryClient {
	
	public static Vector getContextInfo(String query, ServiceInfo sensor) throws IOException, XmlPullParserException, MustUnderstandException, InactiveServiceException, MissingServiceAttributeException {
		// A reply that is not a Vector fails here with a ClassCastException.
		return (Vector)sensor.invokeOperation("getContextInfo", new String[] { query }, null);
	}
}
