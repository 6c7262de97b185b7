package at.ac.tuwien.vitalab.cosine.configuration;

import at.ac.tuwien.vitalab.middleware.util.Configuration;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This configuration class holds the CMS configuration, read from "conf/cims.conf" or the file
 * named by the system property "cims.config". If a configuration entry is not set, the default
 * is used.
 */
public class CIMSConfiguration {

	private static Logger logger = LoggerFactory.getLogger(CIMSConfiguration.class);

	/**
	 * The file is read once, when the class is first used. The "cims.config" property must be set
	 * before then, as the tests do before starting the middleware.
	 */
	private static Configuration config = new Configuration(
		System.getProperty("cims.config", "conf/cims.conf"));

	/**
	 * The rating plug-ins: a comma-separated list of entries "class" or "class min max weight".
	 */
	private static final String CONFIGNAME_RATINGS = "rating.classes";

	/**
	 * The sensor plug-ins deployed at start: a comma-separated list of class names.
	 */
	private static final String CONFIGNAME_SENSORS = "sensor.classes";

	/**
	 * The seconds after which a subscription without a delivered notification is dropped.
	 */
	private static final String CONFIGNAME_MAXWAIT = "notification.maxwait";

	/**
	 * The least seconds between two notifications of an aggregating sensor.
	 */
	private static final String CONFIGNAME_MAXDELAY = "notification.maxdelay";

	/**
	 * 3600 seconds is one hour.
	 */
	private static final Integer DEFAULT_MAXWAIT = new Integer(3600);
	private static final Integer DEFAULT_MAXDELAY = new Integer(5);

	/**
	 * Returns the rating plug-ins, each a Vector of its class name, or of its class name, minimum,
	 * maximum and weight.
	 */
	public static List getRatingClassesWithLimits() {
		List result = new Vector();
		String[] entries = list(CONFIGNAME_RATINGS);
		for (int i = 0; i < entries.length; i++) {
			// Splits on whitespace: "FreshnessRating 0 60000 1" gives a Vector of four strings.
			// The fields stay strings, and their count is not checked here.
			StringTokenizer fields = new StringTokenizer(entries[i]);
			Vector entry = new Vector();
			while (fields.hasMoreTokens()) {
				entry.add(fields.nextToken());
			}
			result.add(entry);
		}
		return result;
	}

	/**
	 * Returns the class names of the sensor plug-ins.
	 */
	public static List getSensorClasses() {
		// The result is a new Vector that callers may change.
		return new Vector(Arrays.asList(list(CONFIGNAME_SENSORS)));
	}

	/**
	 * Returns the non-empty entries of a comma-separated list.
	 */
	private static String[] list(String key) {
		// An unset key gives "", which yields an empty array.
		String value = (String) config.getValue(key, String.class, "");
		Vector result = new Vector();
		StringTokenizer entries = new StringTokenizer(value, ",");
		while (entries.hasMoreTokens()) {
			String entry = entries.nextToken().trim();
			// Empty entries, as in "a, ,b", are skipped.
			if (entry.length() > 0) {
				result.add(entry);
			}
		}
		return (String[]) result.toArray(new String[0]);
	}

	public static int getMaxNotificationWait() {
		// A value that is not a number falls back to the default.
		return ((Integer) config.getValue(CONFIGNAME_MAXWAIT, Integer.class, DEFAULT_MAXWAIT)).intValue();
	}

	/**
	 * Gets the least seconds between two notifications of an aggregating sensor. Must be more
	 * than 0.
	 */
	public static int getMaxNotificationDelay() {
		int result = ((Integer) config.getValue(CONFIGNAME_MAXDELAY, Integer.class, DEFAULT_MAXDELAY)).intValue();
		// Zero or a negative value is replaced by the default and written back to the file, so the
		// next read no longer warns.
		if (result < 1) {
			logger.warning("Configuration entry '" + CONFIGNAME_MAXDELAY
				+ "' must be more than 0. Assuming default delay " + DEFAULT_MAXDELAY + ".");
			config.saveCorrectedValue(CONFIGNAME_MAXDELAY, Integer.class, DEFAULT_MAXDELAY);
			return DEFAULT_MAXDELAY.intValue();
		}
		return result;
	}
}
