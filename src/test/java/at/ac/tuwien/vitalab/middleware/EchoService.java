package at.ac.tuwien.vitalab.middleware;

import at.ac.tuwien.vitalab.middleware.soap.header.RecipientIDHeader;

import edu.wustl.mobilab.sliver.soap.SOAPServer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

/**
 * A service as a user writes one: returns what it is given, adds under a mapped name, fails on
 * request, and tells the recipient host of the call from its invocation context.
 */
public class EchoService extends AWebService {

	public static final String NAMESPACE = "urn:test:echo";

	/**
	 * Volatile, so that the value written by the thread that serves the call is visible to the
	 * test thread.
	 */
	public volatile String lastNote;

	public EchoService() {
		super("EchoService", NAMESPACE);
	}

	public Object echo(Object value) {
		return value;
	}

	public int add(int a, int b) {
		return a + b;
	}

	public void fail(String message) {
		throw new IllegalStateException(message);
	}

	/**
	 * The caller passes only the prefix, and the server fills in the context. Over the network,
	 * the recipient header holds the UUID of the called host.
	 */
	public String recipient(SOAPServer.InvocationContext context, String prefix) throws Exception {
		return prefix + new RecipientIDHeader(context.incomingChannel.getIncomingXMLHeaders()).getHostID();
	}

	/**
	 * Synchronized because notifyAll requires holding this object's monitor; this wakes a test
	 * that waits on the service.
	 */
	public synchronized void note(String text) {
		lastNote = text;
		notifyAll();
	}

	public Hashtable getAttributes() {
		Hashtable attributes = new Hashtable();
		attributes.put("kind", "echo");
		return attributes;
	}

	public Collection getOperationNames() {
		// add is not listed here: callers reach it as "sum" through the name mapping.
		return Arrays.asList("echo", "fail", "recipient", "note");
	}

	public Hashtable getOperationNameMapping() {
		Hashtable mapping = new Hashtable();
		mapping.put("sum", "add");
		return mapping;
	}

	public Hashtable getOperationDescription(String operationName) {
		Hashtable description = new Hashtable();
		// This is called with the method name, so sum is described as "the add operation".
		description.put("text", "the " + operationName + " operation");
		return description;
	}

	public String getConfigurationRessourceName() {
		return null;
	}
}
