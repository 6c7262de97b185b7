/*
 * Keeps a table of deployed services keyed by namespace and answers reflective queries about them:
 * their operations, return and parameter types, descriptions and attributes. registerService and
 * unregisterService update the table, increment serial and append a (service, "+" or "-") entry to
 * changeLog. That keeps serial equal to the log length, so each serial number names one change.
 * getStatusChanges replays a slice of the log into sets of added and removed namespaces.
 * instanceID is a random value in 0..99999 drawn once per instance.
 */
package at.ac.tuwien.vitalab.middleware.soap.services;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.discovery.AttributeRetriever;

import edu.wustl.mobilab.sliver.soap.SOAPServer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

public class InfoService extends AWebService {
	public final static String NAME = "InfoService";
	public final static String NAMESPACE = "http://www.vitalab.tuwien.ac.at/rescue/info/";
	
	/**
	 * Maps namespace to service; registering the same namespace again replaces the earlier entry,
	 * while changeLog still records both.
	 */
	private Hashtable services = new Hashtable();		
	private int serial = 0;
	private int instanceID = 0;
	
	private LinkedList changeLog = new LinkedList();
	/**
	 * Static and filled once, so every instance reports the same operation names; it also decides
	 * which names getOperationDescription accepts.
	 */
	private static HashSet operationNames = new HashSet();
	static {
		operationNames.add("getServiceNamespaces");
		operationNames.add("getServiceOperations");
		operationNames.add("getServiceOperationReturnType");
		operationNames.add("getServiceOperationParameterTypes");
		operationNames.add("getServiceAttributes");
		operationNames.add("getServiceOperationDescription");
		operationNames.add("getServiceInfo");
		operationNames.add("getStatusChanges");
		operationNames.add("getSerializedType");
	}
	
	public InfoService() {
		super(NAME, NAMESPACE);
		instanceID = Math.abs(new Random().nextInt(100000));
	}
	
	/**
	 * returns the namespaces of all locally deployed Web Services
	 */
	public Vector getServiceNamespaces() {
		return new Vector(services.keySet());
	}
	
	/**
	 * returns the number of deployed Web Services
	 */
	public int getNumberOfServices() {
		return services.size();
	}
	
	public Vector getServiceOperations(String namespace) {
		AWebService ws = (AWebService)services.get(namespace);
		if( ws == null ) throw new IllegalArgumentException("Illegal/unknown namespace.");
		
		Method[] methods = ws.getClass().getMethods();
		
		// Collects the names of all public methods, inherited ones included, so declared operation
		// names can be checked against methods that really exist.
		HashSet realMethodNames = new HashSet();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			realMethodNames.add(m.getName());
		}
		
		Vector result = new Vector();
		result.addAll(ws.getOperationNames());
		
		result.retainAll(realMethodNames); // if false operations were declared remove them
		
		// handle mapped operations
		Hashtable operationMap = ws.getOperationNameMapping();
		// A mapped name is exposed under its external name only if the method it maps to exists;
		// for example, a mapping op -> doOp adds op only when the class has a public doOp.
		for( Iterator iter = operationMap.keySet().iterator(); iter.hasNext(); ) {
			String opName = iter.next().toString();
			if( realMethodNames.contains(operationMap.get(opName)) )
				result.add(opName);
		}
		
		return result;
	}
	
	public String getServiceOperationReturnType(String namespace, String operation) {
		AWebService ws = (AWebService)services.get(namespace);
		if( ws == null ) throw new IllegalArgumentException("Illegal/unknown namespace.");
		
		Method[] methods = ws.getClass().getMethods();

		// An external name found in the mapping is replaced by its method name before the search;
		// unmapped names are searched as given.
		Hashtable mapping = ws.getOperationNameMapping();
		if( mapping != null && mapping.containsKey(operation) )
		{
			operation = mapping.get(operation).toString();
		}
		
		// The first public method with that name in getMethods order is used; getMethods gives no
		// fixed order, so for overloaded names the pick is not determined.
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if( m.getName().equals(operation) ) {
				return m.getReturnType().getName();
			}
		}
		throw new IllegalArgumentException("Illegal/unknown operation.");
	}
	
	public Vector getServiceOperationParameterTypes(String namespace, String operation) {
		AWebService ws = (AWebService)services.get(namespace);
		if( ws == null ) throw new IllegalArgumentException("Illegal/unknown namespace.");
		
		Method[] methods = ws.getClass().getMethods();
		
		Hashtable mapping = ws.getOperationNameMapping();
		if( mapping != null && mapping.containsKey(operation) )
		{
			operation = mapping.get(operation).toString();
		}
		
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			
			if( m.getName().equals(operation) ) {
				Vector result = new Vector();
				Class[] params = m.getParameterTypes();
				for (int j = 0; j < params.length; j++) {
					// InvocationContext parameters are left out, so the list holds only the other
					// parameter types, in declaration order.
					if( params[j].equals(SOAPServer.InvocationContext.class) ) continue;
					result.add(params[j].getName());
				}
				return result;
			}
		}
		
		throw new IllegalArgumentException("Illegal/unknown operation.");
	}
	
	public Hashtable getServiceOperationDescription(String namespace, String operation) {
		AWebService ws = (AWebService)services.get(namespace);
		if( ws == null ) throw new IllegalArgumentException("Illegal/unknown namespace.");
		
		Method[] methods = ws.getClass().getMethods();
		
		Hashtable mapping = ws.getOperationNameMapping();
		if( mapping != null && mapping.containsKey(operation) )
		{
			operation = mapping.get(operation).toString();
		}
		
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			
			if( m.getName().equals(operation) ) {
				// The resolved method name, not the external one, is passed to the service's own
				// description lookup.
				return ws.getOperationDescription(operation);
			}
		}
		
		throw new IllegalArgumentException("Illegal/unknown operation.");		 
	}
	
	public Hashtable getServiceAttributes(String namespace) {
		AWebService ws = (AWebService)services.get(namespace);
		if( ws == null ) throw new IllegalArgumentException("Illegal/unknown namespace.");
		
		Hashtable descr = AttributeRetriever.getAttributes(ws);
		return descr;
	}
	
	/**
	 * returns all information on the deployed service with the given namespace
	 * 
	 * format:
	 * 
	 * - each operation has a key "op." + name and information encoded in a hashtable:
	 *   - return value type
	 *   - ordered list of parameter types
	 *   - operation description (if any)
	 * - service attributes
	 */
	public Hashtable getServiceInfo(String namespace) {
		Hashtable result = new Hashtable();
		// An unknown namespace throws IllegalArgumentException here, before anything is added to
		// the result.
		Collection operationNames = getServiceOperations(namespace);
		Iterator operationIter = operationNames.iterator();
		result.put("attributes", getServiceAttributes(namespace));

		while( operationIter.hasNext() ) {
			String operationName = operationIter.next().toString();
			Hashtable serviceInfo = new Hashtable();
			result.put("op."+operationName, serviceInfo);
			serviceInfo.put("return", getServiceOperationReturnType(namespace, operationName));
			serviceInfo.put("params", getServiceOperationParameterTypes(namespace, operationName));
			// A missing or empty description just leaves the key out; any exception from the
			// lookup is ignored, so the rest of the info is still returned.
			try {
				Hashtable description = getServiceOperationDescription(namespace, operationName);
				if( description == null || description.isEmpty() ) continue;
				serviceInfo.put("description", description);
			} catch (Exception e) {
				;
			}
		}
		return result;
	}
	
	/**
	 * returns the delta of the status changes logged between fromSerial and toSerial;
	 * toSerial is limited to the current serial, and fromSerial = 0 together with the
	 * current serial returns all currently deployed services
	 * 
	 * the result is a list with two entries:
	 * result.get(0): namespaces of the services added in the given range
	 * result.get(1): namespaces of the services removed in the given range
	 */
	public synchronized Vector getStatusChanges(int fromSerial, int toSerial) {
		HashSet minus = new HashSet();
		HashSet plus = new HashSet();
		
		// toSerial is clamped to the current serial and fromSerial to zero; a fromSerial past the
		// log length makes listIterator throw, which is reported as IllegalArgumentException, and
		// fromSerial >= toSerial yields two empty lists.
		if( toSerial > serial ) toSerial = serial;
		if( fromSerial < 0 ) fromSerial = 0;
		
		// The full range describes the current state, so the live namespaces are returned as added
		// without replaying the log.
		if( fromSerial == 0 && toSerial == serial ) {
			// fast way
			plus.addAll(getServiceNamespaces());
		} else {
			Iterator logIter = null;
			try {
				// Iterates a copy of the log, using fromSerial as an index because serial numbers
				// and log positions advance together.
				logIter = new Vector(changeLog).listIterator(fromSerial);
			}
			catch( IndexOutOfBoundsException e ) {
				throw new IllegalArgumentException(e.getMessage());
			}
			
			// Replays entries fromSerial..toSerial-1, and a change that reverses one seen earlier
			// in the slice cancels it. Example: with log [+A, +B, -A, +C] and range 0 to 3, plus
			// becomes {A}, then {A, B}, then -A removes A, so the result is [[B], []].
			while(logIter.hasNext() && (fromSerial++ < toSerial)) {
				Object[] tuple = (Object[])logIter.next();
				AWebService ws = (AWebService)tuple[0];
				String namespace = ws.getServiceNamespace();
				String plusOrMinus = tuple[1].toString();
			
				if( "+".equals(plusOrMinus) ) {
					if( minus.contains(namespace) ) {
						minus.remove(namespace);						
					}
					else {
						plus.add(namespace);
					}
				}
				else {
					if( plus.contains(namespace) ) {
						plus.remove(namespace);						
					} 
					else {
						minus.add(namespace);						
					}
				}
			}
		}
		
		Vector result = new Vector();
		result.add(new Vector(plus));
		result.add(new Vector(minus));
		
		return result;
	}
	
	/**
	 * returns the last status change as "+" or "-" followed by the namespace,
	 * or an empty string if nothing has changed yet
	 */
	public synchronized String getLastStatusChange() {
		if( changeLog.isEmpty() ) {
			return "";
		}
		
		Object[] last = (Object[])changeLog.getLast();
		return (last[1]+((AWebService)last[0]).getServiceNamespace());
	}
	
	/**
	 * registers a new service
	 */
	public synchronized void registerService(AWebService ws) {
		// The serial increment and the log append happen together under the lock, which keeps
		// serial equal to the log length.
		++serial;
		
		changeLog.add(new Object[] { ws, "+" });
		services.put(ws.getServiceNamespace(), ws);
	}
	
	/**
	 * unregisters an existing service
	 */
	public synchronized boolean unregisterService(AWebService ws) {
		++serial;
		// The removal is logged even if the namespace was not registered; the return value tells
		// whether an entry was actually removed.
		changeLog.add(new Object[] { ws, "-" });
		
		return services.remove(ws.getServiceNamespace()) != null;
	}
	
	public int getSerial() {
		return serial;
	}
	
	public int getInstanceID() {
		return instanceID;
	}
	
	public Hashtable getAttributes() {
		return new Hashtable();
	}
	public String getConfigurationRessourceName() {
		return null;
	}
	public Collection getOperationNames() {
		return new Vector(operationNames);
	}
	public Hashtable getOperationNameMapping() {
		return new Hashtable();
	}
	public Hashtable getOperationDescription(String operationName) {
		// Any name in the static operation set gets an empty description; any other name is
		// rejected.
		if( operationNames.contains(operationName) ) {
			return new Hashtable();
		}
		throw new IllegalArgumentException("Invalid/unknown operation.");
	}
}
