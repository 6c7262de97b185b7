package at.ac.tuwien.vitalab.cosine;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import at.ac.tuwien.vitalab.cosine.configuration.CIMSConfiguration;
import at.ac.tuwien.vitalab.cosine.contextrouting.ContextRoutingService;
import at.ac.tuwien.vitalab.cosine.contextrouting.IContextRoutingServiceCallback;
import at.ac.tuwien.vitalab.cosine.initservice.MobileDeviceInitService;
import at.ac.tuwien.vitalab.cosine.interfaces.IDataConsumerWS;
import at.ac.tuwien.vitalab.cosine.interfaces.IDataProviderWS;
import at.ac.tuwien.vitalab.cosine.interfaces.INotificationReceiverWS;
import at.ac.tuwien.vitalab.cosine.processing.notification.AContextQuery;
import at.ac.tuwien.vitalab.cosine.processing.notification.InactiveSubscriptionException;
import at.ac.tuwien.vitalab.cosine.processing.notification.NotificationReceiverHeader;
import at.ac.tuwien.vitalab.cosine.processing.notification.RemoteContextQuery;
import at.ac.tuwien.vitalab.cosine.processing.notification.SubscriptionClient;
import at.ac.tuwien.vitalab.cosine.processing.storage.QueryClient;
import at.ac.tuwien.vitalab.cosine.query.XQuery;
import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.cosine.webservice.ASensorWebService;
import at.ac.tuwien.vitalab.cosine.webservice.MarshalContextData;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.IServiceSubscriber;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import com.eaio.uuid.UUID;

import edu.wustl.mobilab.sliver.soap.SOAPServer;
import edu.wustl.mobilab.sliver.soap.Serialization;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The central Context Management Service supporting the COSINE framework.
 */
public class CMS extends AWebService implements IDataProviderWS, INotificationReceiverWS, IDataConsumerWS {
	public static final String WSNAME = "CMS";
	public static final String WSNAMESPACE = "http://www.lab.example/cosine/";

	/**
	 * Names of the operations exposed through the middleware; getOperationNames returns a copy and
	 * getOperationDescription rejects any name not listed here.
	 */
	protected Vector operations = new Vector();

	/**
	 * Single shared instance used by getLocalCIMS and shutdownLocalCIMS; guarded by the class lock
	 * of those two synchronized methods.
	 */
	private static CMS localCIMS = null;
	private SensorQuery sensorQuery = new SensorQuery();
	private ContextRoutingService contextRouter = null;
	private MobileDeviceInitService contextInit = null;
	/**
	 * Keys are AContextQuery objects and values their SubscriptionCallback; guarded by
	 * synchronizing on this table.
	 */
	private Hashtable subscriptions = new Hashtable();
	/**
	 * Keys are remote subscription IDs and values the RemoteContextQuery built for them; guarded
	 * by synchronizing on this table.
	 */
	private Hashtable remoteSubscriptions = new Hashtable();
	private SubscriptionClient subscriptionClient = null;
	/**
	 * Maps a sensor subscription ID to the query whose notifications it feeds; filled and emptied
	 * by SubscriptionCallback.
	 */
	private Hashtable subscriptionQueries = new Hashtable();
	private Hashtable localSensors = new Hashtable();

	static {
		// Registers the ContextData marshaller once per class load, before any CMS instance can
		// receive or send SOAP messages carrying context data.
		new MarshalContextData().register(Serialization.getParentEnvelope());
	}

	/**
	 * Constructor.
	 * 
	 * @throws Exception
	 *             Exception if initialization fails.
	 */
	protected CMS() throws Exception {
		super(WSNAME, WSNAMESPACE);
		operations.add("contextNotification");
		operations.add("contextListNotification");

		operations.add("storeContextInfo");
		operations.add("getContextInfo");
		operations.add("subscribe");
		operations.add("unsubscribe");

		// The routing and init services are shared singletons, so several CMS instances use the
		// same ones.
		contextRouter = ContextRoutingService.getInstance();
		contextInit = MobileDeviceInitService.getInstance();
		// Ratings must be registered before any notification arrives, since retrieveMetrics
		// iterates the registered rating modules.
		registerRatings();
		// Created last because it receives this object as its owner.
		subscriptionClient = new SubscriptionClient(this);
	}

	/**
	 * Main application entry point.
	 * 
	 * @param args
	 *            Array of command line parameters, not used.
	 */
	public static void main(String[] args) {
		// Any failure during start, deploy or shutdown ends the VM with status 1.
		try {
			// initialize and start middleware
			Middleware.start();

			// initialize and deploy CMS
			CMS cims = new CMS();
			cims.deploy();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					System.in));
			String inputLine = null;
			// Blocks the main thread until the input ends or a line reads "exit" in any letter
			// case.
			while ((inputLine = reader.readLine()) != null
					&& !"exit".equals(inputLine.toLowerCase())) {
				// read input until "exit" is entered or input ends
			}

			// shutdown CMS
			cims.shutdown();

			// stop middleware
			Middleware.stop();

			// end VM
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Initializes and deploys a local CMS (for testing purposes). A CMS is
	 * started only if it has not already been started previously, so that
	 * maximum one single CMS is deployed.
	 * 
	 * @return Reference to CMS.
	 * @throws Exception
	 *             If CMS cannot be started.
	 */
	public synchronized static CMS getLocalCIMS() throws Exception {
		// The middleware is started only for the first call; later calls return the existing
		// instance unchanged.
		if (localCIMS == null) {
			// kept only once it runs, so a failed start is tried again
			CMS cims = new CMS();
			Middleware.start();
			cims.deploy();
			localCIMS = cims;
		}
		return localCIMS;
	}

	/**
	 * Shuts down and undeploys the local CMS. Should only be used in testing.
	 * 
	 * @param shutdownMiddleware
	 *            If true, the middleware is stopped to.
	 * @throws Exception If CMS cannot be stopped.
	 */
	public synchronized static void shutdownLocalCIMS(boolean shutdownMiddleware)
			throws Exception {
		// Calling this twice without a restart in between throws, since the first call clears the
		// shared instance.
		if (localCIMS == null) {
			throw new IllegalStateException("Local CIMS not running.");
		}
		localCIMS.shutdown();
		localCIMS = null;
		if (shutdownMiddleware) {
			Middleware.stop();
		}
	}

	/**
	 * Deploys the CMS into the middleware.
	 * 
	 * @throws Exception
	 *             If the CMS cannot be deployed.
	 */
	protected void deploy() throws Exception {
		// The sensor query is subscribed before deployment so sensors appearing during deployment
		// are already reported to the router.
		Middleware.getServiceDatabase().subscribe(sensorQuery, sensorQuery);
		Middleware.deployService(this);
		logger.info("CIMS has been successfully deployed.");
	}

	/**
	 * Undeploys the CIMS from the middleware.
	 */
	public void shutdown() {
		// Undeploys in the reverse order of deploy.
		Middleware.undeployService(this);
		Middleware.getServiceDatabase().unsubscribe(sensorQuery);
		logger.info("CIMS has been successfully undeployed.");
	}

	/**
	 * Initiates all local sensors.
	 */
	public void onDeploy() {
		startSensors();
	}

	/**
	 * Does nothing; local sensors are not stopped.
	 */
	public void onUndeploy() {
	}

	public Hashtable getAttributes() {
		return null;
	}

	public String getConfigurationRessourceName() {
		return null;
	}

	/**
	 * Returns a copy so callers cannot change the registered operation list.
	 */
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
	 * Retrieves all rating metrics and updated the service database with the
	 * new ratings.
	 * 
	 * @param id
	 *            Subscription ID this context data has been received.
	 * @param context
	 *            Context data receive via a subscription.
	 */
	private void retrieveMetrics(String id, ContextData context) {
		// Context from an ID that no longer maps to a service is not rated.
		ServiceInfo service = subscriptionClient.getServiceBySubscriptionID(id);
		if (service == null) {
			return;
		}
		for (Iterator ratingIter = ARating.getRatingModules()
				.iterator(); ratingIter.hasNext();) {
			ARating rating = (ARating) ratingIter.next();
			// A rating module rejecting the service skips only that module; the others still rate
			// it.
			try {
				double value = rating.getRating(service, context);
				contextRouter.updateServiceRating(service, rating, value);
			} catch (IllegalArgumentException iae) {
				// invalid service arguments
			}
		}
	}

	public void contextNotification(String id, ContextData context) {
		// The ID is checked and its activity refreshed before the query lookup, even when no query
		// is mapped to it.
		subscriptionClient.checkID(id);
		subscriptionClient.refreshActivity(id);
		AContextQuery query = (AContextQuery) subscriptionQueries.get(id);
		if (query != null) {
			try {
				// Ratings are updated before the query is notified, so they are current even if
				// the query reports itself inactive.
				retrieveMetrics(id, context);
				query.contextQueryNotification(context);
			} catch (InactiveSubscriptionException e) {
				// locally unsubscribe
				try {
					// Remote queries are removed through unsubscribe so their entry in
					// remoteSubscriptions goes too; local queries only drop their sensor
					// subscriptions.
					if (query instanceof RemoteContextQuery) {
						String subID = ((RemoteContextQuery) query)
								.getSubscriptionID();
						unsubscribe(subID);
					} else {
						unsubscribeLocally(query);
					}
				} catch (Exception e1) {
					// ignored
				}
			}
		}
	}

	public void contextListNotification(String id, Vector contextList) {
		subscriptionClient.checkID(id);
		subscriptionClient.refreshActivity(id);
		AContextQuery query = (AContextQuery) subscriptionQueries.get(id);
		if (query != null) {
			try {
				for (Iterator contextIter = contextList.iterator(); contextIter
						.hasNext();) {
					// Every element of the list is rated separately before the whole list is
					// delivered to the query in one call.
					retrieveMetrics(id, (ContextData) contextIter.next());
				}
				query.contextQueryNotification(contextList);
			} catch (InactiveSubscriptionException e) {
				// locally unsubscribe
				try {
					if (query instanceof RemoteContextQuery) {
						String subID = ((RemoteContextQuery) query)
								.getSubscriptionID();
						unsubscribe(subID);
					} else {
						unsubscribeLocally(query);
					}
				} catch (Exception e1) {
					// ignored
				}
			}
		}
	}

	public void storeContextInfo(ContextData context) throws Exception {
		// The ID attributes come from the contextID element of the context data.
		String belongsTo = (String) context.getContextIDAttributes().get(
				"belongsTo");
		String name = context.getName();
		String namespace = context.getNamespace();
		// Same key format as startSensors uses, so a sensor started from configuration is reused
		// here.
		String key = name + " " + namespace + " " + belongsTo;
		UpdatableSensorWebService sensor = (UpdatableSensorWebService) localSensors
				.get(key);
		// The first store for a new key deploys a new updatable sensor; later stores with the same
		// key go to that sensor. New sensors are deployed one at a time.
		if (sensor == null) {
			synchronized (localSensors) {
				sensor = (UpdatableSensorWebService) localSensors.get(key);
				if (sensor == null) {
					sensor = new UpdatableSensorWebService(name, namespace, true, true,
							true);
					contextInit.deploySensor(sensor);
					localSensors.put(key, sensor);
				}
			}
		}
		sensor.storeContextInfo(context);
	}

	public Vector getContextInfo(String query) throws Exception {
		// The first element of the result is the query string to send and the second the candidate
		// sensor locations.
		Object[] dest = contextRouter.findQueryDestination(query);
		ServiceInfo[] locations = (ServiceInfo[]) dest[1];
		// Fails when no sensor can answer the query.
		if (locations == null || locations.length == 0) {
			throw new Exception("No suitable source for query found.");
		}

		Vector context = new Vector();
		// A single location is queried directly on the calling thread.
		if (locations.length == 1) {
			ServiceInfo sensor = locations[0];
			String queryString = (String) dest[0];
			context.addAll(QueryClient.getContextInfo(queryString, sensor));
			return context;
		}

		// create threads for querying all sensors
		Semaphore sem = new Semaphore(1);
		// Errors from the query threads are collected here; the first one is rethrown only if no
		// thread returned any context.
		Vector errors = new Vector();
		for (int i = 0; i < locations.length; i++) {
			final ServiceInfo sensor = locations[i];
			sem.acquire();
			new Thread() {
				public void run() {
					try {
						String queryString = (String) dest[0];
						context.addAll(QueryClient.getContextInfo(queryString,
								sensor));
					} catch (Exception e) {
						errors.add(e);
					} finally {
						sem.release();
					}
				}
			}.start();
		}
		sem.acquire();

		// process query results
		if (context.isEmpty() && !errors.isEmpty()) {
			// no results but errors occurred, so rethrow the first error
			throw (Exception) errors.firstElement();
		} else {
			// at least one query was successful or there are no results
			// => return result list
			return context;
		}
	}

	/**
	 * Subscribes remotely to a set of sensors through the CM. Query results
	 * will be delivered to the specified ContextNotificationReceiver.
	 * 
	 * @param query
	 *            Query to be registered.
	 * @param id
	 *            Universally unique subscription ID. The ID is also returned to
	 *            the recipient.
	 * @param context
	 *            Context information attached to the message.
	 * @return true if id already is an active subscription ID, false otherwise
	 *         (i.e. different SubscriptionID used for renewed subscription).
	 * @throws Exception
	 *             If tags are missing or service destination cannot be
	 *             determined.
	 */
	public boolean subscribe(String query, String id,
			SOAPServer.InvocationContext context) throws Exception {
		// test if query is a valid query: parse test document with query
		ContextData tmpCD = new ContextData("a", "http://test");
		// Parsing the query against a throwaway document makes an invalid query fail here, before
		// anything is registered.
		XQuery.returnMatches(tmpCD, query);

		synchronized (remoteSubscriptions) {
			// check if query with subscriptionID has already been registered;
			// this
			// case may happen if subscriptionID is valid for a long time period
			// and
			// a client thus expects its first subscription to be automatically
			// renewed => ignore that and return true
			if (remoteSubscriptions.containsKey(id)) {
				// already registered
				return true;
			}

			try {
				// use incoming message context to replicate header entries for
				// query
				NotificationReceiverHeader receiverHeader = new NotificationReceiverHeader(
						context.incomingChannel.getIncomingXMLHeaders());

				// subscribe query
				RemoteContextQuery remoteQuery = new RemoteContextQuery(query,
						id, receiverHeader);
				// Stored before subscribing locally, so notifications arriving during the
				// subscription already find the remote query.
				remoteSubscriptions.put(id, remoteQuery);
				try {
					subscribeLocally(remoteQuery);
				} catch (Exception e) {
					// not subscribed, so the ID is free again
					remoteSubscriptions.remove(id);
					throw e;
				}
			} catch (NoSuchElementException nse) {
				// Raised when the incoming message carries no ContextNotificationReceiver header.
				throw new Exception(
						"ContextNotificationReceiver-header missing.");
			} catch (XmlPullParserException xppe) {
				throw new Exception(
						"ContextNotificationReceiver-header error: "
						+ xppe.getMessage());
			}

			// new assigned
			return false;
		}
	}

	/**
	 * Cancels a remote subscription by passing the subscription ID.
	 * 
	 * @param id
	 *            Universally unique subscription ID.
	 * @throws Exception
	 *             If subscription ID is unknown or cannot be unsubscribed
	 *             properly.
	 */
	public void unsubscribe(String id) throws Exception {
		synchronized (remoteSubscriptions) {
			RemoteContextQuery remoteQuery = (RemoteContextQuery) remoteSubscriptions
					.remove(id);
			// An unknown ID is reported as an error, not ignored.
			if (remoteQuery == null) {
				throw new IllegalArgumentException("Unknown subscription ID.");
			}
			unsubscribeLocally(remoteQuery);
			remoteSubscriptions.remove(id);
		}
	}

	/**
	 * Subscribes to a set of sensors locally through direct method call.
	 * 
	 * @param query
	 *            Query to be registered.
	 * @return True if query already has an active subscription, false
	 *         otherwise.
	 * @throws Exception
	 *             If subscription fails.
	 */
	public boolean subscribeLocally(AContextQuery query) throws Exception {
		synchronized (subscriptions) {
			// A query that is already subscribed is not subscribed a second time.
			if (subscriptions.containsKey(query)) {
				return true;
			}
			SubscriptionCallback callback = new SubscriptionCallback(this,
					query);
			// The callback is stored before routing starts, since the router may call queryUpdate
			// for this query right away.
			subscriptions.put(query, callback);
			// Each routing request gets a new random UUID as its subscription ID.
			try {
				contextRouter.findSubscriptionDestination(query.getQueryString(),
						new UUID().toString(), callback);
			} catch (Exception e) {
				// not routed, so the query is not subscribed
				subscriptions.remove(query);
				throw e;
			}
		}
		return false;
	}

	public void unsubscribeLocally(AContextQuery query) throws Exception {
		synchronized (subscriptions) {
			SubscriptionCallback callback = (SubscriptionCallback) subscriptions
					.remove(query);
			// Unsubscribing a query that was never subscribed, or twice, throws.
			if (callback == null) {
				throw new Exception("Subscriptions has not been placed before.");
			}
			// Sensor subscriptions are cancelled before the query itself is stopped.
			callback.cleanup();
			query.stop();
		}
	}

	/**
	 * Subscription callback class which receives subscribes and unsubscribes to
	 * remote sensor services for a specific query. When being notified via its
	 * queryUpdate() method, calculates the set of new and removed sensors and
	 * then performs the respective subscriptions and unsubscriptions behind the
	 * scenes.
	 */
	private class SubscriptionCallback implements IContextRoutingServiceCallback {

		// keys=subscription IDs; values = ServiceInfo objects of subscribed
		// sensor W/S
		private Hashtable sensorSubscriptions = new Hashtable();
		private AContextQuery query = null;
		private HashSet oldSet = null;

		/**
		 * Constructor.
		 * 
		 * @param cims
		 *            Owning CMS, not used.
		 * @param query
		 *            Query for which this callback is used.
		 */
		public SubscriptionCallback(CMS cims, AContextQuery query) {
			// The owning CMS argument is ignored; the inner class reaches its outer instance
			// directly.
			this.query = query;
		}

		/**
		 * Synchronized so updates for the same query cannot interleave while the sensor sets are
		 * compared.
		 */
		public synchronized void queryUpdate(Object[] resultArray,
				String idSubscription) {
			String queryString = (String) resultArray[0];
			ServiceInfo[] services = (ServiceInfo[]) resultArray[1];
			// A result without services leaves all current subscriptions in place.
			if (services == null) {
				return;
			}

			// calculate set of services to be subscribed for this query
			HashSet set = new HashSet();
			for (int i = 0; i < services.length; i++) {
				ServiceInfo s = services[i];
				// Only services not yet subscribed get a new subscription; for the others their
				// existing ID is kept in the new set.
				if (!sensorSubscriptions.containsValue(s)) {
					String id = subscriptionClient.subscribeTo(s, queryString);
					sensorSubscriptions.put(id, s);
					subscriptionQueries.put(id, query);
					set.add(id);
				} else {
					// this query's own subscription of the sensor
					for (Iterator idIter = sensorSubscriptions.keySet().iterator(); idIter.hasNext();) {
						Object id = idIter.next();
						if (sensorSubscriptions.get(id).equals(s))
							set.add(id);
					}
				}
			}

			// unsubscribe from services not required any longer
			if (oldSet != null) {
				// What remains in the old set are IDs no longer present in the new result, for
				// example old {a,b} and new {b,c} leave {a}.
				oldSet.removeAll(set);
				for (Iterator oldIter = oldSet.iterator(); oldIter
						.hasNext();) {
					String oldId = oldIter.next().toString();
					subscriptionClient.unsubscribeFrom(oldId);
					sensorSubscriptions.remove(oldId);
					subscriptionQueries.remove(oldId);
				}
			}

			// The current set becomes the base for the next update.
			oldSet = set;
		}

		protected synchronized void cleanup() {
			// unsubscribe from all subscribed services
			for (Iterator serIter = sensorSubscriptions.keySet()
					.iterator(); serIter.hasNext();) {
				String id = (String) serIter.next();
				subscriptionClient.unsubscribeFrom(id);
				subscriptionQueries.remove(id);
			}
			// Cleared after the loop so the key iterator is not invalidated while unsubscribing.
			sensorSubscriptions.clear();
		}

	}

	/**
	 * Reads in a list of all rating classes to be registered and registers
	 * them.
	 */
	private void registerRatings() {
		// Each entry is a list holding the class name, optionally followed by min, max and weight.
		List classNames = CIMSConfiguration.getRatingClassesWithLimits();
		for (Iterator classNameIter = classNames.iterator(); classNameIter
				.hasNext();) {

			// read config line
			Vector v = (Vector) classNameIter.next();
			String className = v.get(0).toString();

			// try to load and initialize rating plugin
			try {
				// load class
				Class clazz = Thread.currentThread().getContextClassLoader()
						.loadClass(className);

				// create new instance
				ARating rating = (ARating) clazz.newInstance();

				// set rating limits and weights if available
				if (v.size() == 4) {
					double min = Double.parseDouble(v.get(1).toString());
					double max = Double.parseDouble(v.get(2).toString());
					double weight = Double.parseDouble(v.get(3).toString());
					rating.setMaxRating(max);
					rating.setMinRating(min);
					rating.setWeightRating(weight);
				}
				logger.info("Rating module '" + rating.getClass().getName()
						+ "' has been registered.");
			} catch (ClassNotFoundException e) {
				// plugin class not found
				logger.warning("Cannot find rating plugin'" + className + "'.");
			} catch (Exception e) {
				// plugin init error
				logger.error("Cannot initialize rating plugin '" + className
						+ "': " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @param id
	 *            String.
	 * @param sc
	 *            SubscriptionClient.
	 */
	public void registerSubscriptionClient(String id, SubscriptionClient sc) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param id
	 *            String.
	 */
	public void unregisterSubscriptionClient(String id) {
	}

	/**
	 * Reads in a list of all sensor services to be deployed locally and
	 * initiates them.
	 */
	private void startSensors() {
		List classNames = CIMSConfiguration.getSensorClasses();
		for (Iterator classNameIter = classNames.iterator(); classNameIter
				.hasNext();) {

			// read config line
			String className = classNameIter.next().toString();

			// try to load and initialize sensor plugin
			try {
				// load class
				Class clazz = Thread.currentThread().getContextClassLoader()
						.loadClass(className);

				// create new instance
				ASensorWebService sensor = (ASensorWebService) clazz
						.newInstance();

				// deploy stensor
				contextInit.deploySensor(sensor);

				// Only updatable sensors are kept for storeContextInfo, under the same key format
				// it builds.
				if (sensor instanceof UpdatableSensorWebService) {
					String belongsTo = sensor.getBelongsTo();
					String name = sensor.getContextTypeName();
					String namespace = sensor.getContextTypeNamespace();
					localSensors.put(name + " " + namespace + " " + belongsTo,
							sensor);
				}
			} catch (ClassNotFoundException e) {
				// plugin class not found
				logger.warning("Cannot find sensor '" + className + "'.");
			} catch (Exception e) {
				// plugin init error
				logger.error("Cannot initialize sensor '" + className + "': "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private class SensorQuery extends AServiceQuery implements
			IServiceSubscriber {

		// matches sensor services that support subscriptions
		public SensorQuery() {
		}

		/**
		 * Accepts only services marked as sensor services whose subscription attribute is
		 * "supported" in any letter case.
		 */
		protected boolean matches(ServiceInfo info) {
			return "true".equals(info
					.getAttribute("sensorservice"))
					&& "supported"
							.equalsIgnoreCase(info
									.getAttribute("subscription"));
		}

		public void notification(AServiceQuery query, ServiceInfo info) {
			// Each matching service is passed to the router so it can serve as a query or
			// subscription destination.
			contextRouter.newService(info);
		}
	}
}
