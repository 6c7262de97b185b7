/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.log.Logger, which no reachable registry serves:
 * the calls this project makes, handed on to java.util.logging.
 */
package edu.wustl.mobilab.sliver.log;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * Tells whether debug messages are logged at all, so that callers can skip building them.
	 */
	public static boolean isDebugAllowed() {
		return java.util.logging.Logger.getLogger("").isLoggable(Level.FINE);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warning(String message) {
		logger.warning(message);
	}

	public void error(String message) {
		logger.severe(message);
	}
}
