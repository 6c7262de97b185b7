/*
 * Singleton front end that answers XPath queries against the routing table and keeps subscribers
 * informed when services change. A query is parsed and checked against the model, then answered
 * under the accessRoutingTable token, which also guards adding contexts and updating ratings;
 * subscriptions live in subscriptionMap under the accessSubscriberMap token. After a change,
 * subscribers are re-queried either at once or, when NEW_NOTIFICATION is set, by a daemon thread
 * after TIMEOUT seconds. Each token starts at 1, and WAIT_OPERATION and SIGNAL_OPERATION use it as
 * a lock on one shared monitor.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContextRoutingService{

	private static ContextRoutingService instance;

	static Map routeToTop = new HashMap();

	static Map contextSearch = Collections.synchronizedMap(new HashMap());

	/**
	 * Maps a subscription id to { callback, parser }; a repeated id replaces the earlier entry.
	 */
	static Map subscriptionMap = Collections.synchronizedMap(new HashMap());

	// one-element arrays, so that WAIT and SIGNAL change the counters themselves
	private static short[] accessRoutingTable = { 1 };

	private static short[] accessSubscriberMap = { 1 };

    static IndividualContextRating rating;
	static NotificationDeamonThread ndt = null;

	static int TIMEOUT = 3; // in seconds -> time until notifications are send
							// after a service is changed

	static boolean NEW_NOTIFICATION = true; // use different notification option

	private ContextRoutingService()throws Exception{		
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		contextRoutingHandler.checkPrerequisite();
		contextRoutingHandler.readIniFiles();
		contextRoutingHandler.createDependencyTree();
		
		rating = new IndividualContextRating();
	}

	/**
	 * A failure in the constructor propagates and leaves instance null, so the next call tries
	 * again.
	 */
	public static synchronized ContextRoutingService getInstance()throws Exception{
		if (instance == null) {
			instance = new ContextRoutingService();
		}
		return instance;
	}

	public void newService(ServiceInfo aServiceInfo) {
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		WAIT_OPERATION(accessRoutingTable);
		contextRoutingHandler.addContext(aServiceInfo);
		SIGNAL_OPERATION(accessRoutingTable);
		if (NEW_NOTIFICATION) {
			startNotificationDaemon();
		} else {
			try {
				WAIT_OPERATION(accessSubscriberMap);
				notifySubscriber();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SIGNAL_OPERATION(accessSubscriberMap);
		}
	}

	/**
	 * Leaves the routing table untouched and only triggers the same notification as newService.
	 */
	public void deleteService(ServiceInfo aServiceInfo) {
		if (NEW_NOTIFICATION) {
			startNotificationDaemon();
		} else {
			try {
				WAIT_OPERATION(accessSubscriberMap);
				notifySubscriber();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SIGNAL_OPERATION(accessSubscriberMap);
		}
	}

	private synchronized void startNotificationDaemon() {
		// A change that arrives while the daemon sleeps is covered by its pending notification;
		// once it notifies, a new daemon covers the change.
		if (ndt == null || !ndt.isAlive() || ndt.notifying) {
			ndt = new NotificationDeamonThread();
			ndt.setDaemon(true);
			try {
				ndt.start();
			} catch (IllegalThreadStateException ite) {
			}
		}
	}

	/**
	 * Maps null, "", "/" and "//" to a single space; applying it twice changes nothing, since a
	 * space matches none of these cases.
	 */
	private String prepareXPath(String xpath) {
		String result = xpath;
		if (xpath == null || xpath.equals("") || xpath.equals("/")
				|| xpath.equals("//")) {
			result = " ";
		}
		return result;
	}

	public void updateServiceRating(ServiceInfo aServiceInfo,ARating type,
			double value) {
		
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		WAIT_OPERATION(accessRoutingTable);
		contextRoutingHandler.updateRatio(aServiceInfo,type,value);
		SIGNAL_OPERATION(accessRoutingTable);
	}

	/**
	 * Both checks run before the routing token is taken, so a rejected query throws without
	 * blocking other callers.
	 */
	private Object[] getResult(String xpath)throws Exception {
		xpath = prepareXPath(xpath);
		ServiceInfo[] infoArray = null;
		String xpathResult = "";
		
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		ContextRoutingXPathParser pathParser = new ContextRoutingXPathParser(
				xpath);
		
		String parsermsg = pathParser.parseXPathStatement();
		if (parsermsg.equals(ContextRoutingXPathParser.GOOD) == false) {
			throw new Exception(parsermsg);
		}
		// check if xpath address relations covered with the input
		if (contextRoutingHandler.checkNodeRelationShip(pathParser
				.getLastNode()) == false) {
			throw new Exception(
					"XPATH-Error: Model and received xpath do not match for xpath:'"
							+ xpath + "'!");
		}
		// The query and its resulting xpath are read under one hold of the token, so no addContext
		// or updateRatio changes the table between them.
		WAIT_OPERATION(accessRoutingTable);
		infoArray = contextRoutingHandler.answerQuery(pathParser);
		xpathResult = contextRoutingHandler.getResultingXPath();
		SIGNAL_OPERATION(accessRoutingTable);
		// Each query gets its own result array.
		Object[] requestResult = new Object[2]; // resulting xpath, matching services
		requestResult[0] = xpathResult;
		requestResult[1] = infoArray;
		return requestResult;
	}

	public Object[] findQueryDestination(String xpath)throws Exception{
		xpath = prepareXPath(xpath);

		Object[] result = getResult(xpath);

		return result;
	}

	/**
	 * The current result goes to caller before the subscription is stored, so a query that fails
	 * throws and registers nothing.
	 */
	public void findSubscriptionDestination(String xpath,
			String idSubscription, IContextRoutingServiceCallback caller)throws Exception{
		xpath = prepareXPath(xpath);

		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		ContextRoutingXPathParser pathParser = new ContextRoutingXPathParser(xpath);

		try {
			
			executeCallback(contextRoutingHandler, pathParser, idSubscription,
					caller, xpath);
			WAIT_OPERATION(accessSubscriberMap);

			subscriptionMap.put(idSubscription, new Object[] { caller,
					pathParser });

			SIGNAL_OPERATION(accessSubscriberMap);
		} catch (Exception e) {
			throw e;
		}
	}

	public void removeSubscriptionDestination(String idSubscription) {
		WAIT_OPERATION(accessSubscriberMap);
		subscriptionMap.remove(idSubscription);
		SIGNAL_OPERATION(accessSubscriberMap);
	}

	private void executeCallback(ContextRoutingHandler contextRoutingHandler,
			ContextRoutingXPathParser pathParser, String idSubscription,
			IContextRoutingServiceCallback caller, String xpath)throws Exception {
		boolean result = true;
		Object[] requestRes = getResult(xpath);
		if (caller != null) {
			// Calls back only with a non-null caller and a non-empty resulting xpath.
			if (!"".equals(requestRes[0]))
				caller.queryUpdate(requestRes, idSubscription);
		}
	}

	private void notifySubscriber()throws Exception {
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		// Callers hold the subscriber map's token, which subscribe and unsubscribe take too.
		Iterator it = subscriptionMap.keySet().iterator();
		// Each subscription is re-queried from its saved xpath; an exception for one ends the
		// round for those not yet reached.
		while (it.hasNext()) {
			String idSubscription = (String) it.next();
			Object[] caller_parser = (Object[]) subscriptionMap
					.get(idSubscription);
			ContextRoutingXPathParser pathParser = (ContextRoutingXPathParser) caller_parser[1];
			IContextRoutingServiceCallback caller = (IContextRoutingServiceCallback) caller_parser[0];
			executeCallback(contextRoutingHandler, pathParser, idSubscription,
					caller, pathParser.getXPath());
		}
	}

	// ------------------Synchronisation ----------------------------------
	private synchronized void WAIT_OPERATION(short[] token) {
		// Waits while the token is 0, ignoring interrupts, then takes it; the three synchronized
		// instance methods share the singleton's monitor.
		while (token[0] == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		token[0]--;
	}

	/**
	 * With a starting value of 1, each token admits one holder at a time.
	 */
	private synchronized void SIGNAL_OPERATION(short[] token) {
		token[0]++;
		// both tokens share this monitor, so every waiter checks its own
		notifyAll();
	}

	/**
	 * Sleeps TIMEOUT seconds, then re-queries every subscriber under the subscriber token; an
	 * interrupted sleep just ends the wait early.
	 */
	class NotificationDeamonThread extends Thread {
		volatile boolean notifying = false;

		public void run() {

			try {
				sleep(TIMEOUT * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Set before the token is taken, so any change from now on starts a fresh daemon
			// rather than relying on this one.
			notifying = true;
			try {
				WAIT_OPERATION(accessSubscriberMap);
				notifySubscriber();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SIGNAL_OPERATION(accessSubscriberMap);
		}
	}

	public static void main(String[] args) {
}
}
