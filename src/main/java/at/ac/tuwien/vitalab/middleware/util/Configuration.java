package at.ac.tuwien.vitalab.middleware.util;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A configuration kept in a properties file. Values are read as String or Integer; a missing file
 * means that every value is unset, so that the callers' defaults apply.
 */
public class Configuration {

	private static Logger logger = LoggerFactory.getLogger(Configuration.class);

	private final String fileName;

	private final Properties properties = new Properties();

	public Configuration(String fileName) {
		this.fileName = fileName;
		try {
			// A missing or unreadable file is logged at info level and leaves the properties
			// empty.
			InputStream in = new FileInputStream(fileName);
			try {
				// Properties.load reads an InputStream as ISO-8859-1.
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.info("Cannot read configuration '" + fileName + "', using defaults.");
		}
	}

	public String getConfigurationFileName() {
		return fileName;
	}

	/**
	 * Returns the value of the key as an object of the given type (String or Integer), or null if
	 * it is unset or not of that type.
	 */
	public Object getValue(String key, Class type) {
		String value = properties.getProperty(key);
		// A String value comes back untrimmed, and an empty value stays "". Every other type is
		// parsed as an Integer.
		if (value == null || type == String.class)
			return value;
		try {
			// The value is trimmed before parsing: " 5 " gives 5.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			logger.warning("Configuration entry '" + key + "' is not a number: '" + value + "'.");
			// Null makes the three-argument overload use its default.
			return null;
		}
	}

	/**
	 * Returns the value of the key, or the default value if it is unset or not of that type.
	 */
	public Object getValue(String key, Class type, Object defaultValue) {
		Object value = getValue(key, type);
		return value == null ? defaultValue : value;
	}

	/**
	 * Replaces the value of the key and writes the configuration back to its file.
	 */
	public synchronized void saveCorrectedValue(String key, Class type, Object value) {
		properties.setProperty(key, value.toString());
		try {
			OutputStream out = new FileOutputStream(fileName);
			try {
				// Rewrites the whole file from the loaded properties, so the original comments and
				// order are not kept.
				properties.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// If writing fails, the value in memory is still changed.
			logger.warning("Cannot save configuration '" + fileName + "': " + e.getMessage());
		}
	}
}
