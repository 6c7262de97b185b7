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

	static Map subscriptionMap = Collections.synchronizedMap(new HashMap());

	private static short accessRoutingTable = 1;

	private static short accessSubscriberMap = 1;

	private Object[] requestResult = new Object[2]; // resulting xpath, matching services

    static IndividualContextRating rating;
	static NotificationDeamonThread ndt = null;

	/**
	 * Delay before the notification daemon calls subscribers, so bursts of changes produce one
	 * notification round.
	 */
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
	 * Lazily created singleton; construction reads the ini files and builds the dependency tree
	 * once.
	 */
	public static synchronized ContextRoutingService getInstance()throws Exception{
		if (instance == null) {
			instance = new ContextRoutingService();
		}
		return instance;
	}

	public void newService(ServiceInfo aServiceInfo) {
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		// The token is passed by value, so WAIT and SIGNAL change only a local copy and never the
		// static counters.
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

	private void startNotificationDaemon() {
		// Only one daemon runs at a time; a change that arrives while it sleeps is covered by its
		// pending notification.
		if (ndt == null || !ndt.isAlive()) {
			ndt = new NotificationDeamonThread();
			ndt.setDaemon(true);
			try {
				ndt.start();
			} catch (IllegalThreadStateException ite) {
			}
		}
	}

	private String prepareXPath(String xpath) {
		String result = xpath;
		// Empty, "/" and "//" all become a single space before parsing.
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

	private void getResult(String xpath)throws Exception {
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
		WAIT_OPERATION(accessRoutingTable);
		infoArray = contextRoutingHandler.answerQuery(pathParser);
		xpathResult = contextRoutingHandler.getResultingXPath();
		SIGNAL_OPERATION(accessRoutingTable);
		// Results go into a shared instance array, so concurrent queries overwrite each other.
		requestResult[0] = xpathResult;
		requestResult[1] = infoArray;
	}

	public Object[] findQueryDestination(String xpath)throws Exception{
		xpath = prepareXPath(xpath);

		// The array is captured before getResult fills it, and it is the same array that getResult
		// writes into.
		Object[] result = requestResult;
		getResult(xpath);

		return result;
	}

	public void findSubscriptionDestination(String xpath,
			String idSubscription, IContextRoutingServiceCallback caller)throws Exception{
		xpath = prepareXPath(xpath);

		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		ContextRoutingXPathParser pathParser = new ContextRoutingXPathParser(xpath);

		try {
			
			executeCallback(contextRoutingHandler, pathParser, idSubscription,
					caller, xpath);
			// The subscriber is called once with the current answer before it is registered for
			// later updates.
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
		Object[] requestRes = requestResult;
		getResult(xpath);
		if (caller != null) {
			// This compares references, so a result string that is not the interned empty literal
			// always passes the check.
			if (requestRes[0] != "")
				caller.queryUpdate(requestRes, idSubscription);
		}
	}

	private void notifySubscriber()throws Exception {
		ContextRoutingHandler contextRoutingHandler = new ContextRoutingHandler();
		// The map is synchronized per call only; iterating its key set while another thread
		// changes the map can throw ConcurrentModificationException.
		Iterator it = subscriptionMap.keySet().iterator();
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
	private synchronized void WAIT_OPERATION(short token) {
		// Waits only while the passed copy is zero, and the copy never changes inside the loop.
		while (token == 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		token--;
	}

	private synchronized void SIGNAL_OPERATION(short token) {
		token++;
		notify();
	}

	class NotificationDeamonThread extends Thread {
		public void run() {

			try {
				sleep(TIMEOUT * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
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
