/*
 * Base class for services that publish one type of context through queries, subscriptions or both.
 * The constructor creates the handler for each chosen mode and the list of advertised operations.
 * deploy builds and checks the service's contextID element, publishes an empty initial context and
 * registers the service with the middleware. Subclasses call updateContext to stamp new context
 * and pass it to each active handler. getAttributes advertises the flags that discovery queries
 * match on.
 */
package at.ac.tuwien.vitalab.cosine.webservice;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.XMLData;
import at.ac.tuwien.vitalab.cosine.interfaces.IDataProviderWS;
import at.ac.tuwien.vitalab.cosine.processing.notification.SubscriptionHandler;
import at.ac.tuwien.vitalab.cosine.processing.storage.QueryHandler;
import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;

import edu.wustl.mobilab.sliver.soap.SOAPServer;
import edu.wustl.mobilab.sliver.soap.Serialization;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.kdom.Node;

public abstract class ASensorWebService extends AWebService implements IDataProviderWS {

	protected SubscriptionHandler subscriptionHandler = null;
	protected QueryHandler queryHandler = null;
	
	protected boolean supportsQuery = true;
	protected boolean supportsSubscription = true;
	
	public static final String WSATTR_NAME_SENSOR = "sensorservice";
	public static final String WSATTR_NAME_CONTEXTNS = "contextnamespace";
	public static final String WSATTR_NAME_CONTEXTID = "contextID";
	public static final String WSATTR_VALUE_SENSOR = "true";
	public static final String WSATTR_NAME_QUERY = "query";
	public static final String WSATTR_NAME_SUBSCRIPTION = "subscription";
	
	static {
		// Registers MarshalContextData with the shared SOAP envelope when the class is loaded, so
		// ContextData can be sent as an operation argument or result.
		new MarshalContextData().register(Serialization.getParentEnvelope());
	}
	
	protected String contextTypeName = null;
	protected String contextTypeNamespace = null;
	protected XMLData contextID = null;
	protected Vector operations = new Vector();
	
	protected ASensorWebService(String contextTypeName, String contextTypeNamespace, 
			boolean supportsQuery, boolean supportsSubscription) {
		// The service namespace is the fixed base URL plus the type name; contextTypeNamespace is
		// kept separately for the context elements.
		super(contextTypeName, "http://www.vitalab.tuwien.ac.at/cosine/"+contextTypeName);
		this.contextTypeName = contextTypeName;
		this.contextTypeNamespace = contextTypeNamespace;
		if (!supportsQuery && !supportsSubscription) {
			throw new IllegalArgumentException("At least one interaction type must be chosen.");
		}
		this.supportsQuery = supportsQuery;
		if (supportsQuery) {
			queryHandler = new QueryHandler();
			operations.add("getContextInfo");
		}
		this.supportsSubscription = supportsSubscription;
		if (supportsSubscription) {
			subscriptionHandler = new SubscriptionHandler();
			operations.add("getConfiguration");
			operations.add("setConfiguration");
			operations.add("subscribe");
			operations.add("unsubscribe");
		}
	}

	/**
	 * The element must be named contextID and lie in the contextdata namespace. The empty initial
	 * context gives the handlers data before Middleware.deployService is called.
	 */
	private void deploy(XMLData contextID) {
		if (contextID == null) {
			throw new NullPointerException("Context ID is null.");
		} 
		if (!contextID.getName().equals(WSATTR_NAME_CONTEXTID) ||
			!contextID.getNamespace().equals("http://www.vitalab.tuwien.ac.at/cosine/contextdata")) {
			throw new IllegalArgumentException("Not a valid contextID element.");
		}
		this.contextID = contextID;
		updateContext(new ContextData(contextTypeName, contextTypeNamespace));
		Middleware.deployService(this); 
	}
	
	/**
	 * Each table entry becomes an unqualified attribute of a new contextID element, with keys and
	 * values converted by toString.
	 */
	public void deploy(Hashtable idAttributes) {
		XMLData id = new XMLData(WSATTR_NAME_CONTEXTID, "http://www.vitalab.tuwien.ac.at/cosine/contextdata");
		Enumeration names = idAttributes.keys();
		while (names.hasMoreElements()) {
			String name = names.nextElement().toString();
			String value = idAttributes.get(name).toString();
			id.setAttribute(null, name, value);
		}
		deploy(id);
	}
	
	public String getContextTypeName() {
		return contextTypeName;
	}
	
	public String getContextTypeNamespace() {
		return contextTypeNamespace;
	}
	
	/**
	 * Valid only after deploy; until then contextID is null.
	 */
	public String getUUID() {
		return contextID.getAttributeByName("uuid");		
	}
	
	public String getBelongsTo() {
		return contextID.getAttributeByName("belongsTo");		
	}
	
	public Hashtable getAttributes() {
		Hashtable result = new Hashtable();
		result.put(WSATTR_NAME_SENSOR, WSATTR_VALUE_SENSOR);
		result.put(WSATTR_NAME_CONTEXTNS, contextTypeNamespace);
		// The contextID is advertised as XML text, which AContextAggregationWebService parses back
		// to read belongsTo.
		result.put(WSATTR_NAME_CONTEXTID, contextID.toString());
		if (supportsQuery) {
			result.put(WSATTR_NAME_QUERY, "supported");
		}
		if (supportsSubscription) {
			result.put(WSATTR_NAME_SUBSCRIPTION, "supported");
		}
		return result;
	}
	
	public Collection getOperationNames() {
		return new Vector(operations);
	}
	
	public Hashtable getOperationDescription(String operationName) {
		if (operations.contains(operationName)) {
			return new Hashtable();
		} else {
			throw new IllegalArgumentException("Invalid/unknown operation."); 
		}
	}	
	
	/**
	 * When a mode was not chosen, its handler is null, so subscribe, unsubscribe and
	 * getContextInfo throw UnsupportedOperationException.
	 */
	public boolean subscribe(String indication, String id, SOAPServer.InvocationContext callContext) throws Exception {
		if (!supportsSubscription) {
			throw new UnsupportedOperationException("Subscription not supported.");
		}
		return subscriptionHandler.subscribe(indication, id, callContext);
	}
	
	public void unsubscribe(String id) throws Exception {
		if (!supportsSubscription) {
			throw new UnsupportedOperationException("Subscription not supported.");
		}
		subscriptionHandler.unsubscribe(id);		
	}
	
	public Vector getContextInfo(String query) throws Exception {
		if (!supportsQuery) {
			throw new UnsupportedOperationException("Query not supported.");
		}
		return queryHandler.getContextInfo(query);
	}
	
	protected void updateContext(ContextData context) {
		updateContext(context, System.currentTimeMillis());
	}
	
	protected void updateContext(ContextData context, long timestamp) {
		// Only the first contextID child is removed before this service's own is appended, so a
		// context passed in again carries a single id.
		int indexOfID = context.indexOf("http://www.vitalab.tuwien.ac.at/cosine/contextdata", "contextID", 0);
		if (indexOfID != -1) {
			context.removeChild(indexOfID);
		}
		context.addChild(Node.ELEMENT, contextID);
		// A timestamp of 0 or less leaves any existing contextTimestamp attribute unchanged.
		if (timestamp > 0) {
			context.setAttribute(null, "contextTimestamp", timestamp+"");
		}
		context.refreshSendingTimestamp();
		if (supportsSubscription) {
			subscriptionHandler.updateContext(context);
		}
		if (supportsQuery) {
			queryHandler.updateContext(context);
		}
	}
	
}
