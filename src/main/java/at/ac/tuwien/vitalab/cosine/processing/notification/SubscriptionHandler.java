package at.ac.tuwien.vitalab.cosine.processing.notification;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.interfaces.IContextHandler;
import at.ac.tuwien.vitalab.cosine.interfaces.ISubscriptionProviderWS;
import at.ac.tuwien.vitalab.cosine.query.XQuery;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;
import edu.wustl.mobilab.sliver.soap.SOAPServer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The sensor side of context notifications: keeps a RemoteContextQuery for every subscription
 * and hands it the matches of each new context.
 */
public class SubscriptionHandler implements ISubscriptionProviderWS, IContextHandler {

	private static Logger logger = LoggerFactory.getLogger(SubscriptionHandler.class);

	/** Keys are subscription IDs, values their RemoteContextQuery. */
	private Hashtable queries = new Hashtable();

	/**
	 * Subscribes the receiver named in the ContextNotificationReceiver header of the call.
	 * 
	 * @return true if the ID is already subscribed, false for a new subscription
	 */
	public boolean subscribe(String query, String id, SOAPServer.InvocationContext context) throws Exception {
		// The lock makes check-and-put atomic, so two calls with the same ID cannot both create a
		// query.
		synchronized (queries) {
			if (queries.containsKey(id)) {
				// For a repeated ID, the first query and receiver stay and the new ones are not
				// used.
				return true;
			}
			try {
				NotificationReceiverHeader receiverHeader = new NotificationReceiverHeader(
						context.incomingChannel.getIncomingXMLHeaders());
				// The query is stored only after the header has been read, so a failed call leaves
				// nothing behind.
				queries.put(id, new RemoteContextQuery(query, id, receiverHeader));
			} catch (NoSuchElementException nse) {
				throw new Exception("ContextNotificationReceiver-header missing.");
			} catch (XmlPullParserException xppe) {
				throw new Exception("ContextNotificationReceiver-header error: " + xppe.getMessage());
			}
			return false;
		}
	}

	public void unsubscribe(String id) throws Exception {
		// Hashtable.remove is synchronized on its own, so no outer lock is taken.
		RemoteContextQuery query = (RemoteContextQuery) queries.remove(id);
		if (query == null) {
			// Callers see this message as the fault text, and CMSTest checks it word for word.
			throw new IllegalArgumentException("Unknown subscription ID.");
		}
		query.stop();
	}

	/**
	 * Runs every subscribed query on the new context and notifies it of the matches; a
	 * subscription that is no longer active is dropped.
	 */
	public void updateContext(ContextData context) {
		Vector current;
		synchronized (queries) {
			// The snapshot lets subscriptions change during notification. A query removed after
			// the snapshot may still run once in this round.
			current = new Vector(queries.values());
		}
		for (Iterator iter = current.iterator(); iter.hasNext();) {
			RemoteContextQuery query = (RemoteContextQuery) iter.next();
			try {
				Vector matches = XQuery.returnMatches(context, query.getQueryString());
				// Nothing is sent when the query matches nothing.
				if (!matches.isEmpty()) {
					query.contextQueryNotification(matches);
				}
			} catch (InactiveSubscriptionException e) {
				// Only an inactive subscription is dropped. Any other failure is logged and the
				// subscription stays.
				queries.remove(query.getSubscriptionID());
				query.stop();
			} catch (Exception e) {
				logger.error("Cannot evaluate subscription '" + query.getQueryString() + "': " + e.getMessage());
			}
		}
	}
}
