/*
 * Gathers context from other sensor services into one ContextData tree and publishes it as this
 * service's own context. On deploy it subscribes to the service database with a query that matches
 * subscribable sensors whose contextID has a belongsTo value equal to this service's uuid, and it
 * subscribes to each matching service. Incoming notifications merge each context into the
 * aggregate, keyed by the sender's contextID, and mark a change as pending. A timer then publishes
 * the aggregate through updateContext at most once every maxDelay seconds. The notification path
 * and the timer both lock on contextData itself.
 */
package at.ac.tuwien.vitalab.cosine.webservice;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.XMLData;
import at.ac.tuwien.vitalab.cosine.configuration.CIMSConfiguration;
import at.ac.tuwien.vitalab.cosine.interfaces.INotificationReceiverWS;
import at.ac.tuwien.vitalab.cosine.processing.notification.SubscriptionClient;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.IServiceSubscriber;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceDB;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.kxml2.kdom.Node;

public class AContextAggregationWebService extends ASensorWebService implements IServiceSubscriber, INotificationReceiverWS {

	private ServiceDB serviceDB = Middleware.getServiceDatabase();
	private ContextSensorQuery query = new ContextSensorQuery();
	private SubscriptionClient subscriptionClient = new SubscriptionClient(this); 
	private Hashtable uuidContextMap = new Hashtable();
	/**
	 * Field initializers run after the ASensorWebService constructor, so getContextTypeName
	 * already returns the type name given to the constructor.
	 */
	private ContextData contextData = new ContextData(getContextTypeName(), getContextTypeNamespace());
	/**
	 * lastUpdateTS holds the time of the last publication; contextChangeTS holds the time of the
	 * newest unpublished merge, with 0 meaning nothing is pending.
	 */
	private long lastUpdateTS = 0;
	private long contextChangeTS = 0;
	private Timer timer;
	private int maxDelay = CIMSConfiguration.getMaxNotificationDelay();
	
	protected AContextAggregationWebService(String contextTypeName, String contextTypeNamespace, 
							boolean supportsQuery, boolean supportsSubscription) {
		super(contextTypeName, contextTypeNamespace, supportsQuery, supportsSubscription);
		this.operations.add("contextListNotification");
		this.operations.add("contextNotification");
	}

	public String getConfigurationRessourceName() {
		return null;
	}
	
	public void onDeploy() {
		super.onDeploy();
		timer = new Timer();
		// The random initial delay is shorter than maxDelay seconds; Random.nextInt needs maxDelay
		// to be positive. After that the task checks once a second.
		timer.scheduleAtFixedRate(new UpdateTask(), new Random().nextInt(1000*maxDelay), 1000);
		serviceDB.subscribe(query, this);
	}
	
	public void onUndeploy() {
		serviceDB.unsubscribe(query);
		timer.cancel();
		super.onUndeploy();
	}
	
	private class UpdateTask extends TimerTask {
		public void run() {
			synchronized (contextData) {
				if (contextChangeTS != 0) {
					// Elapsed seconds are rounded, so with maxDelay 5 a gap of 4.6 s already
					// publishes. The aggregate is stamped with the time of its latest change, not
					// the time of publishing.
					if (maxDelay <= Math.round(((System.currentTimeMillis()-lastUpdateTS)/1000.0))) {
						updateContext(contextData, contextChangeTS);
						lastUpdateTS = System.currentTimeMillis();
						contextChangeTS = 0;
					}
				}
			}
		}
	}
	
	public void notification(AServiceQuery query, ServiceInfo info) {
		subscriptionClient.subscribeTo(info, "");
	}
	
	private class ContextSensorQuery extends AServiceQuery {
		protected boolean matches(ServiceInfo info) {
			String myUUID = null;
			// The service's own uuid is the value of the first attribute of its contextID whose
			// name ends in "uuid".
			if (contextID != null) {
				for (int i=0; i<contextID.getAttributeCount(); i++) {
					String attName = contextID.getAttributeName(i);
					if (attName.endsWith("uuid")) {
						myUUID = contextID.getAttributeValue(i);
						break;
					}
				}
			}
			// Any exception in the checks, such as a missing attribute or no uuid of its own,
			// counts as no match.
			try {
				if (info.getAttribute(ASensorWebService.WSATTR_NAME_SENSOR).equals(ASensorWebService.WSATTR_VALUE_SENSOR)) {
					if (info.getAttribute(ASensorWebService.WSATTR_NAME_SUBSCRIPTION).equalsIgnoreCase("supported")) {
						XMLData idElement = new XMLData(info.getAttribute(ASensorWebService.WSATTR_NAME_CONTEXTID));
						for (int i=0; i<idElement.getAttributeCount(); i++) {
							String attName = idElement.getAttributeName(i);
							if (attName.equals("belongsTo")) {
								String attValue = idElement.getAttributeValue(i);
								if (myUUID.equals(attValue)) {
									return true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				
			}
			return false;
		}
	}
	
	public synchronized void contextListNotification(String id, Vector contextList) throws Exception {
		subscriptionClient.checkID(id);
		subscriptionClient.refreshActivity(id);
		Iterator contextIter = contextList.iterator();
		while (contextIter.hasNext()) {
			processContext((ContextData)contextIter.next());
		}
	}

	public synchronized void contextNotification(String id, ContextData context) throws Exception {
		subscriptionClient.checkID(id);
		subscriptionClient.refreshActivity(id);
		processContext(context);
	}
	
	protected void processContext(ContextData context) {
		synchronized (contextData) {
			XMLData contextID = context.getContextIDElement();
			if (contextID == null) {
				return;
			}
			String tsStr = null;
			long ts = 0;
			tsStr = context.getAttributeByName("contextTimestamp");
			ts = (tsStr == null) ? 0 : Long.valueOf(tsStr).longValue();
			// A sender is identified by its contextID element; if it sent a context before, that
			// context is looked up among the aggregate's children so it can be replaced.
			ContextData oldContext = (ContextData)uuidContextMap.get(contextID); 
			if (oldContext != null) {
				for (int i=0; i<contextData.getChildCount(); i++) {
					// updateContext adds this service's own contextID, an XMLData, as a child
					if (!(contextData.getChild(i) instanceof ContextData)) continue;
					ContextData tmp = (ContextData)contextData.getChild(i);
					if (tmp.equals(oldContext)) {
						if (tsStr != null) {
							String oldTsStr = tmp.getAttributeByName("contextTimestamp");
							if (oldTsStr != null) {
								long oldTs = Long.valueOf(oldTsStr).longValue();
								// A context that is not newer is dropped: with 1000 stored, an
								// incoming 1000 is ignored and an incoming 1001 replaces it. If
								// either side has no timestamp, the new context replaces the old
								// one.
								if (ts <= oldTs) {
									return;
								}
							}
						}
						contextData.removeChild(i);
						break;
					}
				}
			}
			contextData.addChild(Node.ELEMENT, context);
			uuidContextMap.put(contextID, context);
			// Marks a pending change for UpdateTask to publish.
			contextChangeTS = System.currentTimeMillis();
		}
	}
	
	public void registerSubscriptionClient(String uuidstring, SubscriptionClient subscriptionClient) {
		// nothing done here....		
	}

	public void unregisterSubscriptionClient(String uuidString) {
		// nothing done here....		
	}
	
}
