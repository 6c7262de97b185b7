/*
 * Keeps the table of known local and remote services and tells subscribers when services match
 * their queries. Host announcements go through updateFromHost. It compares the host's instance ID
 * and serial with the last ones seen, then fetches the changed namespaces from an inline delta,
 * UDP or the getStatusChanges operation, and rebuilds that host's set of hosted services. Local
 * services enter and leave through addLocalService and deleteLocalService, and removed ones are
 * parked for reuse. Every added or refreshed service is run through checkServiceForSubscriptions,
 * which tests each subscribed query and notifies its subscriber on a new thread.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServiceDB {

	/**
	 * Host UUID to "instanceID serial", one space apart, which updateFromHost splits again with a
	 * StringTokenizer.
	 */
	private Hashtable hostStatus = new Hashtable();
	private Hashtable hops = new Hashtable();

	/**
	 * UUIDs of hosts whose update is in progress; guards updateFromHost against concurrent runs
	 * for one host.
	 */
	private HashSet currentHostUpdates = new HashSet();

	/**
	 * Host UUID to the HashSet of ServiceInfo it hosts, including the host's own info entry.
	 */
	private Hashtable hostedServices = new Hashtable();
	
	/**
	 * Keyed by tableKey(namespace, uuid); readers copy its values while holding its lock and
	 * iterate the copy.
	 */
	private Map services = Collections.synchronizedMap(new Hashtable());
	// contains only local services
	private Hashtable localServices = new Hashtable();

	// all old services hosted by this host
	private Hashtable oldLocalServices = new Hashtable();

	/**
	 * One subscriber per query, so subscribing a query again replaces the earlier subscriber.
	 */
	private Map subscriptions = Collections.synchronizedMap(new Hashtable());

	private static Logger logger = LoggerFactory.getLogger(ServiceDB.class);

	protected void updateFromHost(String curInstanceID, String curSerial, String uuid, String url, String updateString) {
		// dont let two updates for the same host run at once
		synchronized (currentHostUpdates) {
			// A second update for the same host is dropped, not queued, while the first is
			// running.
			if (currentHostUpdates.contains(uuid))
				return;
			currentHostUpdates.add(uuid);
		}

		try {
			// For instance "a1" and serial "7" the stored status is "a1 7".
			String statusStr = curInstanceID + " " + curSerial;
			String oldStatusStr = (String) hostStatus.get(uuid);

			String oldInstanceID = null;
			String oldSerial = null;

			// Stays true for a host never seen, so its changes are fetched from serial 0.
			boolean changedInstance = true;

			if (oldStatusStr != null) {
				StringTokenizer tokens = new StringTokenizer(oldStatusStr);

				oldInstanceID = tokens.nextToken();
				oldSerial = tokens.nextToken();

				changedInstance = !oldInstanceID.equals(curInstanceID);

				// Nothing changed: every hosted entry gets the new URL and is refreshed first, and
				// only then are subscriptions rechecked. No changes are fetched.
				if (oldSerial.equals(curSerial) && oldInstanceID.equals(curInstanceID)) {
					HashSet hostedSet = (HashSet) hostedServices.get(uuid);
					Iterator hostedIter;
					if (hostedSet != null) {
						hostedIter = hostedSet.iterator();

						while (hostedIter.hasNext()) {
							ServiceInfo h = (ServiceInfo) hostedIter.next();
							h.updateUrl(url);
							h.refresh();
						}
						
						hostedIter = hostedSet.iterator();
						while (hostedIter.hasNext()) {
							ServiceInfo h = (ServiceInfo) hostedIter.next();
							checkServiceForSubscriptions(h);
						}
					}

					return;
				}
			}
			// remember the new serial; it is given up again if its changes cannot be fetched
			hostStatus.put(uuid, statusStr);

			// lets check if we know about this host
			ServiceInfo info;
			// A restarted instance restarts its serials, so the full change list is asked for from
			// "0"; otherwise only what happened after the last seen serial.
			String fromSerial = changedInstance ? "0" : oldSerial;

			synchronized (services) {
				// The host itself is stored as a service under the info namespace, so it shows as
				// an endpoint even without other services.
				String infoKey = tableKey("http://www.vitalab.tuwien.ac.at/rescue/info/", uuid);
				info = (ServiceInfo) services.get(infoKey);

				if (info == null) {
					info = new ServiceInfo(url, uuid, this);
					services.put(infoKey, info);
				} else {
					info.updateUrl(url);
					info.refresh();
				}
			}

			checkServiceForSubscriptions(info);

			// lets fetch all combined changes in the status
			
			// check if update string was sent
			Collection addedServicesNS = new HashSet();
			Collection removedServicesNS = new HashSet();
			try {
				int from = Integer.parseInt(fromSerial);
				int to = Integer.parseInt(curSerial);
				// An inline delta is used only for a single step: going from 6 to 7 with "+ns"
				// adds ns and "-ns" removes it. Other first characters add nothing, and parse
				// errors or an empty string fall into the catch, leaving the sets empty.
				if (from == (to-1) && updateString != null) {
					char plusOrMinus = updateString.charAt(0);
					String updateUrl = updateString.substring(1);
					switch(plusOrMinus) {
					case '+':
						addedServicesNS.add(updateUrl);
						break;
					case '-':
						removedServicesNS.add(updateUrl);
						break;
					}
				}
			} catch(Exception nfe) {
				// ignore
			}
			
			// Without an inline delta, UDP is tried first, then the getStatusChanges operation; if
			// both fail the known services are left unchanged until the next announcement.
			if (addedServicesNS.isEmpty() && removedServicesNS.isEmpty()) {
				// try UDP for getting the status
				try {
					// Fills the two collections passed in; if it throws, the web-service call
					// below is tried.
					ServiceRegistry.retrieveChangesViaUDP(info, fromSerial, curSerial, addedServicesNS, removedServicesNS);
				} catch (Exception e1) {
					logger.debug("Cannot retrieve status via udp from " + info + ": " + e1.getMessage());
					try {
						// Result index 0 holds the added namespaces and index 1 the removed ones;
						// these replace the empty sets.
						Vector result = (Vector) info.invokeOperation("getStatusChanges", new Object[] { new Integer(fromSerial), new Integer(curSerial) }, null);
						addedServicesNS = (Vector) result.get(0);
						removedServicesNS = (Vector) result.get(1);
					} catch (Exception e) {
						logger.debug("Cannot retrieve status via WS from " + info + ": " + e.getMessage());
						// forget the new serial, so the next announcement fetches its changes again
						if (oldStatusStr == null)
							hostStatus.remove(uuid);
						else
							hostStatus.put(uuid, oldStatusStr);
						// Returning still runs the finally block, so the host is not left marked
						// as updating.
						return;
					}
				}
			}
			
			// we updated the status list!
			// check the services that currently run on this host!
			HashSet oldServiceSet = (HashSet) hostedServices.get(uuid);
			HashSet newServiceSet = new HashSet();
			if (oldServiceSet != null) {
				Iterator serviceIter = oldServiceSet.iterator();
				while (serviceIter.hasNext()) {
					ServiceInfo service = (ServiceInfo) serviceIter.next();
					try {
						String serviceNS = service.getNamespace();
						if (removedServicesNS.contains(serviceNS)) { // service has been removed
							service.setInactive();
							continue;
						}
						// indicate already present services:
						if (changedInstance && addedServicesNS.contains(serviceNS))
							addedServicesNS.remove(serviceNS);

						service.updateUrl(url);
						service.refresh();
						checkServiceForSubscriptions(service);
						newServiceSet.add(service);
					} catch (MissingServiceAttributeException e) {
						// ignore
					}
				}
			}

			// lets see which services have been added
			Iterator nsIter = addedServicesNS.iterator();
			ServiceInfo service = null;
			while (nsIter.hasNext()) {
				// build service
				String ns = nsIter.next().toString();
				// The info namespace is skipped, since the host entry was handled above and is
				// added at the end.
				if (ns.equals("http://www.vitalab.tuwien.ac.at/rescue/info/"))
					continue;
				String serviceKey = tableKey(ns, uuid);
				// An existing entry for the same key is reused, so subscribers and duplicate
				// tracking see the same object.
				service = (ServiceInfo) services.get(serviceKey);
				if (service == null) {
					service = new ServiceInfo(info, ns, uuid, this);
				}

				services.put(serviceKey, service);
				checkServiceForSubscriptions(service);
				newServiceSet.add(service);
			}
			// show host available even if no attributes or no services, just as
			// an endpoint

			newServiceSet.add(info);
			hostedServices.put(uuid, newServiceSet);
		} finally {
			synchronized (currentHostUpdates) {
				currentHostUpdates.remove(uuid);
			}
		}
	}

	/**
	 * Returns the stored hop count rounded to the nearest int, so 2.5 gives 3; an unknown UUID
	 * throws IllegalArgumentException.
	 */
	protected int getHopsToHost(String hostUUID) throws IllegalArgumentException {
		Float f = (Float) (hops.get(hostUUID));
		if (f == null)
			throw new IllegalArgumentException("Unknown host UUID.");
		return Math.round(f.floatValue());
	}

	/**
	 * Does nothing when the namespace is already local. Otherwise a parked ServiceInfo from an
	 * earlier removal is refreshed and reused, so queries recognise it as the same service.
	 * Holding the localServices lock keeps this atomic with both deleteLocalService variants.
	 */
	protected void addLocalService(AWebService ws) {
		synchronized (localServices) {
			if (localServices.containsKey(ws.getServiceNamespace()))
				return;

			String uuid = MiddlewareConfiguration.getHostUUID();
			String key = tableKey(ws.getServiceNamespace(), uuid);

			// check if we are starting this service again!
			ServiceInfo info = (ServiceInfo) oldLocalServices.get(ws.getServiceNamespace());

			if (info == null) {
				info = new ServiceInfo(ws, this);
			} else {
				info.refresh();
			}

			services.put(key, info);
			localServices.put(ws.getServiceNamespace(), info);
			oldLocalServices.remove(ws.getServiceNamespace());
			checkServiceForSubscriptions(info);
		}
	}

	/**
	 * Returns false if the namespace is not local. Otherwise the entry is removed from the table,
	 * marked inactive and parked in oldLocalServices for addLocalService to reuse.
	 */
	protected boolean deleteLocalService(String namespace) {
		synchronized (localServices) {
			ServiceInfo removedService = (ServiceInfo) localServices.remove(namespace);
			if (removedService == null) {
				return false;
			}
			String uuid = MiddlewareConfiguration.getHostUUID();
			String key = tableKey(namespace, uuid);

			ServiceInfo old = (ServiceInfo) services.remove(key);

			// mark as inactive
			if (old != null) {
				old.setInactive();
				oldLocalServices.put(namespace, old);
			}
			return true;
		}
	}

	protected boolean deleteLocalService(AWebService ws) {
		synchronized (localServices) {
			if (!localServices.containsKey(ws.getServiceNamespace()))
				return false;
			String uuid = MiddlewareConfiguration.getHostUUID();
			String key = tableKey(ws.getServiceNamespace(), uuid);

			ServiceInfo old = (ServiceInfo) services.remove(key);

			// mark as inactive
			if (old != null) {
				old.setInactive();
				oldLocalServices.put(ws.getServiceNamespace(), old);
			}

			// Reports whether the local entry existed at removal, which the check above already
			// established under the same lock.
			return localServices.remove(ws.getServiceNamespace()) != null;
		}
	}

	protected boolean hasLocalService(String namespace) {
		return localServices.containsKey(namespace);
	}

	protected boolean hasLocalService(AWebService ws) {
		return localServices.containsKey(ws.getServiceNamespace());
	}

	/**
	 * For namespace "urn:x" and host "h1" the key is "urn:x @ h1".
	 */
	private String tableKey(String ns, String id) {
		return ns + " @ " + id;
	}

	/**
	 * Copies the values under the map lock, then filters out inactive services without holding it.
	 */
	public HashSet getServices() {
		HashSet result = new HashSet();
		Collection serviceSet = new HashSet();
		synchronized (services) {
			serviceSet.addAll(services.values());
		}
		Iterator serviceIter = serviceSet.iterator();
		while (serviceIter.hasNext()) {
			ServiceInfo info = (ServiceInfo) serviceIter.next();
			if (!info.isInactive())
				result.add(info);
		}
		return result;
	}

	/**
	 * Unlike getServices, inactive entries are kept, and parked local services are added as well.
	 */
	protected HashSet getAllServices() {
		HashSet result = new HashSet();
		synchronized (services) {
			result.addAll(services.values());
		}
		result.addAll(oldLocalServices.values());
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public HashSet getServices(AServiceQuery query) {

		HashSet result = new HashSet();
		Collection serviceSet = new HashSet();

		synchronized (services) {
			serviceSet.addAll(services.values());
		}

		Iterator serviceIter = serviceSet.iterator();
		while (serviceIter.hasNext()) {
			ServiceInfo info = (ServiceInfo) serviceIter.next();
			if (info.isInactive())
				continue;
			if (query.matches(info))
				result.add(info);
		}

		return result;
	}

	/**
	 * After registering, every current service is tested at once, so existing matches are reported
	 * as well as later ones.
	 */
	public void subscribe(AServiceQuery query, IServiceSubscriber subscriber) {
		subscriptions.put(query, subscriber);
		checkSubscription(query);
	}

	@SuppressWarnings("unchecked")
	public void checkSubscription(AServiceQuery query) {
		Iterator serviceIter = null;
		IServiceSubscriber subscriber = (IServiceSubscriber) subscriptions.get(query);

		if (subscriber == null)
			return;
		
		synchronized (services) {
			serviceIter = new HashSet(services.values()).iterator();
		}

		while (serviceIter.hasNext()) {
			ServiceInfo service = (ServiceInfo) serviceIter.next();

			runQuery(query, service);
		}
	}

	/**
	 * Inactive services are skipped before check, so they are not recorded as seen. The subscriber
	 * is looked up again, so a query unsubscribed meanwhile gets no notification, although check
	 * has already marked the service seen.
	 */
	private void runQuery(AServiceQuery query, ServiceInfo service) {
		if (service.isInactive())
			return;
		if (!query.check(service))
			return;

		IServiceSubscriber subscriber = (IServiceSubscriber) subscriptions.get(query);
		if (subscriber != null) {
			notify(subscriber, query, service);
		}
	}

	/**
	 * The query's record of services already reported is left untouched.
	 */
	public void unsubscribe(AServiceQuery query) {
		subscriptions.remove(query);
	}

	public boolean isSubscribed(AServiceQuery query) {
		return subscriptions.containsKey(query);
	}

	@SuppressWarnings("unchecked")
	protected void checkServiceForSubscriptions(ServiceInfo info) {
		// check service for subscriptions!
		Iterator queryIter = new Vector(subscriptions.keySet()).iterator();
		while (queryIter.hasNext()) {
			AServiceQuery query = (AServiceQuery) queryIter.next();
			runQuery(query, info);
		}
	}

	@SuppressWarnings("unchecked")
	protected void checkLocalServicesForSubscriptions() {
		Iterator serviceIter = null;
		// Works on a snapshot of the local services.
		HashSet serviceSet = new HashSet(localServices.values());
		serviceIter = serviceSet.iterator();
		while (serviceIter.hasNext()) {
			ServiceInfo info = (ServiceInfo) serviceIter.next();
			checkServiceForSubscriptions(info);
		}
	}

	/**
	 * Each notification runs on its own new thread, so the caller does not wait, notifications may
	 * arrive in any order, and subscribers must handle concurrent calls.
	 */
	private void notify(final IServiceSubscriber sub, final AServiceQuery query, final ServiceInfo info) {
		new Thread() {
			public void run() {
				sub.notification(query, info);
			}
		}.start();
	}

}
