package at.ac.tuwien.vitalab.cosine.processing.notification;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.XMLData;
import at.ac.tuwien.vitalab.cosine.configuration.CIMSConfiguration;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.IServiceSubscriber;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceDB;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;
import at.ac.tuwien.vitalab.middleware.soap.SoapFault;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;
import edu.wustl.mobilab.sliver.soap.Channel;
import edu.wustl.mobilab.sliver.soap.j2se.HTTPChannel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

/**
 * This class holds a list ({@code notificationData}) of context data which was
 * send for storage to the repository and matches a given context query. It
 * relies on the notification interface of the service database of the VITAB
 * middleware envirmoment.
 */
public final class RemoteContextQuery extends AContextQuery implements IServiceSubscriber {

    /** The logger for this class. */
    private static Logger logger = LoggerFactory.getLogger(RemoteContextQuery.class);

    // INTERNAL DATA

    /** The subscription query of this group of contexts. */
    private String queryString = null;

    /** The subscription query. */
    private NotificationClientQuery query = null;

    /**
     * The list of notification data described by a collection of context data.
     */
    private List notificationData = Collections.synchronizedList(new Vector());

    /**
     * The temporary context data queue for the notification data.
     */
    private HashMap tmpDataQueue = new LinkedHashMap();

    /** The service database. */
    private ServiceDB serviceDB = Middleware.getServiceDatabase();

    /** The last notification. */
    private long lastNotificationTS = -1;

    /**
     * The maximal period, after which the query is removed if no notification
     * was received.
     */
    private final long maxInactivity = CIMSConfiguration.getMaxNotificationWait() * 1000;

    /**
     * The flag, if a SOAP fault was received during trying to send a
     * notification,
     */
    private boolean faultReceived = false;

    /** The subscription id. */
    private String subscriptionID = null;

    /** The flag, if the notification receiver is an alien. */
    private boolean clientIsAlien = false;

    /** The header specifying the receiver of the notifications. */
    private NotificationReceiverHeader receiverHeader = null;

    /**
     * Creates a new <code>RemoteContextQuery</code>. For known clients it
     * subscribes to the service database to be able to notify the client.
     * 
     * @param queryString
     *            the subscription query
     * @param subscriptionID
     *            the subscription ID
     * @param receiverHeader
     *            the header specifying the receiver of the notifications
     */
    public RemoteContextQuery(String queryString, String subscriptionID, NotificationReceiverHeader receiverHeader) {
        this.queryString = queryString;
        this.subscriptionID = subscriptionID;
        this.receiverHeader = receiverHeader;
        // Known clients are reached through the service database. Aliens get no service query and
        // are pushed directly over HTTP to the header's address.
        this.clientIsAlien = receiverHeader.isReceiverAlien();
        if (!this.clientIsAlien) {
            this.query = new NotificationClientQuery(subscriptionID, receiverHeader);
            serviceDB.subscribe(this.query, this);
        }
        // Starts the inactivity window at creation, so a new query is accepted until maxInactivity
        // has passed without a successful delivery.
        this.lastNotificationTS = System.currentTimeMillis();
    }

    /**
     * Stops this <code>RemoteContextQuery</code> instance. For known clients
     * the subscription at the service database is cancelled, and pending
     * notification data is discarded.
     */
    public void stop() {
        // Only known clients were subscribed; query stays null for aliens.
        if (!this.clientIsAlien) {
            serviceDB.unsubscribe(query);
        }
        notificationData.clear();
    }

    /**
     * Returns the subscription ID of this <code>RemoteContextQuery</code>.
     * 
     * @return the subscription ID
     */
    public String getSubscriptionID() {
        return this.subscriptionID;
    }

    /**
     * Returns the subscription query.
     * 
     * @return the subscription query
     */
    public String getQueryString() {
        return this.queryString;
    }

    /**
     * Propagates a notification to an alien client.
     */
    private synchronized void notifyAlienClient() {
        // Sends asynchronously so the caller does not block on HTTP. Holding this monitor keeps
        // the queue consistent with notification() and the sender thread.
        try {
            this.shiftContextToTmpQueue();
            if (this.tmpDataQueue.isEmpty()) {
                return;
            }
            String url = this.receiverHeader.getAddress();
            String ns = NotificationReceiverHeader.ALIEN_CLIENT_SOAPACTION;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            final Channel channel = new HTTPChannel(connection, ns);
            final SoapObject soapObject = new SoapObject(ns, "contextListNotification");
            soapObject.addProperty("subscriptionID", this.subscriptionID);
            // A snapshot is sent. Data added while the call runs stays queued for the next send.
            final Vector data = new Vector(this.tmpDataQueue.values());
            soapObject.addProperty("contextDataList", data);
            new Thread() {

                public void run() {
                    try {
                        channel.call(soapObject);
                        // only what was sent leaves the queue; data queued meanwhile stays
                        synchronized (RemoteContextQuery.this) {
                            tmpDataQueue.values().removeAll(data);
                        }
                        // Only successful sends reset the timer. Repeated failures let the
                        // subscription expire after maxInactivity.
                        lastNotificationTS = System.currentTimeMillis();
                    } catch (Exception e) {
                        logger.debug("Cannot propagate context notification: " + e.getMessage());
                    }
                }
            }.start();
        } catch (Exception e) {
            logger.debug("Cannot establish HTTP connection: " + e.getMessage());
        }
    }

    /**
     * Adds a single contextData to the notification list of this query.
     * 
     * @param contextData
     *            the context data to add
     */
    public void contextQueryNotification(ContextData contextData) throws InactiveSubscriptionException {
        // Rejects data once a SOAP fault was seen or no delivery succeeded within maxInactivity.
        // Config is in seconds, so 60 gives 60000 ms. Rejected data is not stored.
        if (!this.faultReceived
                && ((this.lastNotificationTS <= 0) || ((System.currentTimeMillis() - this.lastNotificationTS) <= this.maxInactivity))) {
            notificationData.add(contextData);
            if (!this.clientIsAlien) {
                // For known clients delivery happens in notification(), not here.
                this.serviceDB.checkSubscription(this.query);
            } else {
                this.notifyAlienClient();
            }
        } else {
            throw new InactiveSubscriptionException();
        }
    }

    /**
     * List variant of the single-item method, with the same acceptance rule and delivery path.
     */
    public void contextQueryNotification(Vector contextList) throws InactiveSubscriptionException {
        if (!this.faultReceived
                && ((this.lastNotificationTS <= 0) || ((System.currentTimeMillis() - this.lastNotificationTS) <= this.maxInactivity))) {

            notificationData.addAll(contextList);
            if (!this.clientIsAlien) {
                this.serviceDB.checkSubscription(this.query);
            } else {
                this.notifyAlienClient();
            }
        } else {
            throw new InactiveSubscriptionException();
        }
    }

    /**
     * Synchronized with notifyAlienClient and the sender thread, which all touch tmpDataQueue.
     */
    public synchronized void notification(AServiceQuery query, ServiceInfo info) {
        // Identity check: callbacks for other queries are ignored.
        if (query != this.query) {
            return;
        }
        this.shiftContextToTmpQueue();
        if (this.tmpDataQueue.isEmpty()) {
            return;
        }
        NotificationClientQuery clientQuery = (NotificationClientQuery) query;
        String subId = clientQuery.subscriptionID;
        try {
            Vector data = new Vector(this.tmpDataQueue.values());
            Iterator dataIter = data.iterator();
            while (dataIter.hasNext()) {
                ContextData cd = (ContextData) dataIter.next();
                // Every attempt restamps the data, so a retried item carries the time of its
                // latest send.
                cd.refreshSendingTimestamp();
            }
            info.invokeOperation("contextListNotification", new Object[] { subId, data }, null);
            // Cleared only after the call returns. On failure the data stays queued for the next
            // attempt.
            this.tmpDataQueue.clear();
            this.lastNotificationTS = System.currentTimeMillis();
        } catch (Exception e) {
            // A SOAP fault ends the subscription for good: later notifications throw. Other errors
            // are only logged and retried.
            if (e instanceof SoapFault) {
                this.faultReceived = true;
            }
            logger.debug("Cannot propagate context notification: " + e.getMessage());
        }
    }

    /**
     * Adds the content of the context data list to the internal temporary queue
     * and clears the context data queue.
     */
    private void shiftContextToTmpQueue() {
        // Iterating a synchronized list requires holding its lock. Otherwise concurrent adds could
        // interleave with the clear.
        synchronized (notificationData) {
            Iterator ci = notificationData.iterator();
            while (ci.hasNext()) {
                ContextData c = (ContextData) ci.next();
                XMLData id = c.getContextIDElement();
                // Keyed by context ID, so a newer item with the same ID replaces the pending one
                // and keeps its original queue position. Items without an ID are keyed by
                // themselves.
                if (id == null) {
                    tmpDataQueue.put(c, c);
                } else {
                    tmpDataQueue.put(id, c);
                }
            }
            notificationData.clear();
        }
    }

    /**
     * A query for clients for the service database of the VITAB middleware
     * environment.
     */
    private class NotificationClientQuery extends AServiceQuery {

        /** The subscription ID used by the client for this query. */
        protected String subscriptionID = null;

        /** The receiver header specifying the receiver. */
        protected NotificationReceiverHeader receiverHeader = null;

        /**
         * Creates a new <code>NotificationClientQuery</code>.
         * 
         * @param subscriptionID
         *            the subscription ID
         * @param receiverHeader
         *            the recevier specification header
         */
        public NotificationClientQuery(String subscriptionID, NotificationReceiverHeader receiverHeader) {
            this.subscriptionID = subscriptionID;
            this.receiverHeader = receiverHeader;
            this.skipDuplicates = false;
        }

        /**
         * {@inheritDoc}
         */
        public boolean matches(ServiceInfo info) {
            // A client matches only if host ID, service ID and namespace all equal the header's
            // values. Any exception, e.g. a null value, counts as no match.
            try {
                if (!info.getHostId().equals(this.receiverHeader.getHostID())) {
                    return false;
                }
                if (!this.receiverHeader.getReceiverName().equals(info.getId())) {
                    return false;
                }
                if (!this.receiverHeader.getReceiverNamespace().equals(info.getNamespace())) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
