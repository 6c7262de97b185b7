/*
 * Keeps one ContextRoutingServiceInfo per uuid in a static table and attaches to it a ServiceInfo,
 * grouping fields and a table of ratings keyed by rating type.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.util.Hashtable;
import java.util.Random;

public class ContextRoutingServiceInfo {

	private ServiceInfo serviceInfo;

	private String uuid;

	private String belongsTo;

	private String nodeType;

	private int ratio;

	private boolean DEBUG;

	// contains all different instances of CoSINE ServiceInfo -> serves as
	// singleton
	private static Hashtable infoTable = new Hashtable();

	// -------------------Rating ---------

	private Hashtable rating = new Hashtable(3);

	// ---- RATING TYPE ----
	public final String RAND = "RAND";

	// ---------------------------------

	private ContextRoutingServiceInfo(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Returns null for a null uuid; otherwise the registered instance, creating and registering
	 * one on first use, so equal uuids share one object.
	 */
	public static ContextRoutingServiceInfo getInstance(String uuid) {
		if (uuid == null) {
			return null;
		}
		ContextRoutingServiceInfo result = (ContextRoutingServiceInfo) infoTable
				.get(uuid);
		if (result == null) {
			result = new ContextRoutingServiceInfo(uuid);
		}
		infoTable.put(uuid, result);
		return result;
	}

	private int generateRandomRatio() {
		int result = 0;
		Random rand = new Random();
		result = rand.nextInt(10);
		return result;
	}

	public void updateRating(int type, int value) {
		updateRating(type, value, 0, 0);
	}

	/**
	 * Stores { value, min, max } under type, replacing any earlier entry; type 10000 ignores value
	 * and stores a random number from 0 to 9.
	 */
	public void updateRating(int type, int value, int min, int max) {
		int[] array = new int[] { value, min, max };
		if (type == 10000) {
			// currently random rating is implemented
			value = this.generateRandomRatio();
			array[0] = value;
		}
		// store rating in storage
		this.rating.put(new Integer(type), array);
	}

	/**
	 * Returns the live table, so changes made through it alter this instance's ratings.
	 */
	public Hashtable getRatingTable() {
		return this.rating;
	}

	public int getRatingValue(int type) {
		// Entries are int[] { value, min, max }; a missing type gives a NullPointerException.
		return ((int[]) this.rating.get(new Integer(type)))[0];
	}

	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Changes only the field; the instance stays registered in infoTable under its former uuid.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getBelongsTo() {
		return belongsTo;
	}

	public void setBelongsTo(String belongsTo) {
		this.belongsTo = belongsTo;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public int getRatio() {
		return ratio;
	}

	/**
	 * Outside debug mode serviceInfo must have been set, since it is read without a null check;
	 * setDebug cannot be undone.
	 */
	public boolean isOffline() {
		if (DEBUG) {
			return false;
		} else {
			return serviceInfo.isInactive();
		}
	}

	public void setDebug() {
		this.DEBUG = true;
	}

}
