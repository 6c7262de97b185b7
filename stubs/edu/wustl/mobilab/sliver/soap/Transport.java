/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.Transport, which no reachable registry
 * serves: what carries requests to a SOAPServer.
 */
package edu.wustl.mobilab.sliver.soap;

import java.io.IOException;

public interface Transport {

	/**
	 * Starts accepting connections and hands each one to server.newConnection.
	 */
	void start(SOAPServer server) throws IOException;

	void stop() throws IOException;
}
