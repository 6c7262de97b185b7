/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.log.LoggerFactory, which no reachable registry
 * serves: a logger per class, handed on to java.util.logging.
 */
package edu.wustl.mobilab.sliver.log;

public class LoggerFactory {

	public static Logger getLogger(Class clazz) {
		return new Logger(clazz.getName());
	}
}
