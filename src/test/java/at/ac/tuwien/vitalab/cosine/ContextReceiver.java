/*
 * Records each context notification it receives in a queue that tests can poll with a timeout. A
 * single notification is wrapped in a one-element Vector, so both operations queue the same pair
 * of subscription ID and context list. The subscription-client hooks and the descriptive methods
 * do nothing or return empty or null values.
 */
package at.ac.tuwien.vitalab.cosine;

import at.ac.tuwien.vitalab.cosine.interfaces.INotificationReceiverWS;
import at.ac.tuwien.vitalab.cosine.processing.notification.SubscriptionClient;
import at.ac.tuwien.vitalab.middleware.AWebService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A client service that receives context notifications, as a user's own would.
 */
public class ContextReceiver extends AWebService implements INotificationReceiverWS {

	/** Every notification as its subscription ID, then the context list. */
	public final BlockingQueue<Object[]> notifications = new LinkedBlockingQueue<Object[]>();

	public ContextReceiver(String namespace) {
		super("ContextReceiver", namespace);
	}

	public void contextNotification(String id, ContextData context) {
		// Wrapping keeps the queue entries uniform, so readers can always cast the second slot to
		// Vector.
		notifications.add(new Object[] { id, new Vector(Arrays.asList(context)) });
	}

	public void contextListNotification(String id, Vector contextList) {
		notifications.add(new Object[] { id, contextList });
	}

	public void registerSubscriptionClient(String addr, SubscriptionClient client) {
	}

	public void unregisterSubscriptionClient(String addr) {
	}

	public Hashtable getAttributes() {
		return new Hashtable();
	}

	public Collection getOperationNames() {
		// Only the two notification operations are listed for the service.
		return Arrays.asList("contextNotification", "contextListNotification");
	}

	public Hashtable getOperationDescription(String operationName) {
		return new Hashtable();
	}

	public String getConfigurationRessourceName() {
		return null;
	}
}
