package at.ac.tuwien.vitalab.cosine.processing.notification;

import at.ac.tuwien.vitalab.cosine.interfaces.INotificationReceiverWS;
import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;
import at.ac.tuwien.vitalab.middleware.soap.header.SoapHeaders;

import com.eaio.uuid.UUID;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.util.Hashtable;

/**
 * The subscriber side of context notifications: subscribes its owner, a web service that
 * receives notifications, to sensors and keeps the subscriptions by their IDs.
 */
public class SubscriptionClient {

	private static Logger logger = LoggerFactory.getLogger(SubscriptionClient.class);

	private AWebService owner;

	/** Keys are subscription IDs, values the ServiceInfo of the subscribed sensor. */
	private Hashtable subscriptions = new Hashtable();

	/** Keys are subscription IDs, values the time of their last notification. */
	private Hashtable lastActivity = new Hashtable();

	/**
	 * @param owner
	 *            the web service to which the sensors send their notifications
	 */
	public SubscriptionClient(INotificationReceiverWS owner) {
		// The owner must be an AWebService, or the cast throws here.
		this.owner = (AWebService) owner;
	}

	/**
	 * Subscribes the owner to the sensor's context that matches the query; the sensor's
	 * notifications reach the owner's contextNotification and contextListNotification.
	 * 
	 * @return the ID of the new subscription
	 */
	public String subscribeTo(ServiceInfo sensor, String query) {
		// Every call makes a new ID, so subscribing twice with the same query gives two
		// subscriptions.
		String id = new UUID().toString();
		// The sensor reads this header to learn where to send notifications, and it rejects a
		// subscribe call without it.
		NotificationReceiverHeader receiver = new NotificationReceiverHeader();
		receiver.setReceiverName(owner.getServiceID());
		receiver.setReceiverNamespace(owner.getServiceNamespace());
		SoapHeaders headers = new SoapHeaders();
		headers.addHeader(receiver);
		// The ID is recorded before the call, so checkID already accepts it while the call is
		// under way.
		subscriptions.put(id, sensor);
		refreshActivity(id);
		try {
			sensor.invokeOperation("subscribe", new Object[] { query, id }, null, headers);
		} catch (Exception e) {
			// On failure the ID is still kept and returned. The failure shows only in the log.
			logger.error("Cannot subscribe to " + sensor + ": " + e.getMessage());
		}
		return id;
	}

	/**
	 * Cancels the subscription at its sensor.
	 */
	public void unsubscribeFrom(String id) {
		ServiceInfo sensor = (ServiceInfo) subscriptions.remove(id);
		// Local state is cleared first, so the ID is gone here even if the remote call fails.
		lastActivity.remove(id);
		if (sensor == null) {
			// For an unknown or already removed ID, nothing is sent.
			return;
		}
		try {
			sensor.invokeOperation("unsubscribe", new Object[] { id }, null);
		} catch (Exception e) {
			logger.warning("Cannot unsubscribe from " + sensor + ": " + e.getMessage());
		}
	}

	public ServiceInfo getServiceBySubscriptionID(String id) {
		return (ServiceInfo) subscriptions.get(id);
	}

	/**
	 * @throws IllegalArgumentException
	 *             if no subscription has this ID
	 */
	public void checkID(String id) {
		if (!subscriptions.containsKey(id)) {
			throw new IllegalArgumentException("Unknown subscription ID.");
		}
	}

	/**
	 * Notes that the subscription delivered a notification now.
	 */
	public void refreshActivity(String id) {
		// Wall-clock milliseconds.
		lastActivity.put(id, new Long(System.currentTimeMillis()));
	}
}
