package at.ac.tuwien.vitalab.middleware.soap;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;

import edu.wustl.mobilab.sliver.soap.SOAPServer;
import edu.wustl.mobilab.sliver.soap.Transport;
import edu.wustl.mobilab.sliver.soap.j2se.JettyTransport;
import edu.wustl.mobilab.sliver.soap.j2se.SocketTransport;

import java.io.IOException;

/**
 * This class realizes the container for services locally provided on the
 * specific host. All services are registered to this object.
 */
public class ServiceContainer {

	private String serviceURL = null;

	private SOAPServer server = null;

	private static ServiceContainer localContainer = null;

	/**
	 * This is the local service container. Only one service container can be
	 * functional per client applet or application.
	 * 
	 * @exception Exception
	 *                is thrown when the transport instance cannot be created
	 */
	protected ServiceContainer() throws Exception {
		int confPort = MiddlewareConfiguration.getSoapPort();
		String confTransport = MiddlewareConfiguration.getSoapTransportType();
		// if no specific interface IP is given, use all available
		// interfaces of this host to listen for incoming connections
		String allIP = "0.0.0.0";
		Transport transport = null;
		// create the transport instance
		if (confTransport.toLowerCase().equals("socket")) {
			transport = new SocketTransport(allIP, confPort);
		} else {
			// use http as default
			String confServicePath = MiddlewareConfiguration.getHttpServicePath();
			transport = new JettyTransport(allIP, confPort, confServicePath);
		}
		// create a soap server instance on specified transport
		server = new SOAPServer(transport);
	}

	/**
	 * Returns the service url of this container instance. The url is
	 * constructed according to the configuration file and checking the own IP
	 * address.
	 * 
	 * @return the service url of this container
	 */
	public String getServiceURL() {
		// The URL is rebuilt from the configuration on every call, so configuration changes after
		// startup show up here but not in the running transport, which was bound once in the
		// constructor.
		String myIP = MiddlewareConfiguration.getIP();
		String confTransport = MiddlewareConfiguration.getSoapTransportType();
		int confPort = MiddlewareConfiguration.getSoapPort();
		if (confTransport.toLowerCase().equals("socket")) {
			serviceURL = "socket://" + myIP + ":" + confPort;
		} else {
			// use http as default
			String confServicePath = MiddlewareConfiguration.getHttpServicePath();
			serviceURL = "http://" + myIP + ":" + confPort + confServicePath;
		}
		return serviceURL;
	}

	/**
	 * Adds and registers a webservice to the ServiceContainer.
	 * 
	 * @param ws
	 *            a webservice, which shall run on this host.
	 */
	public synchronized void register(AWebService ws) {
		// register any new webservice object to the soap server
		server.registerService(ws.getServiceNamespace(),
				new WSMethodCallHandler(ws));
	}

	/**
	 * Removes a webservice object from the ServiceContainer.
	 * 
	 * @param ws
	 *            the webservice object to remove
	 */
	public synchronized void deregister(AWebService ws) {
		// Deregistering from the server first stops new calls being routed to the handler before
		// its services are removed.
		server.deregisterService(ws.getServiceNamespace());
		// remove webservice(s)
		WSMethodCallHandler.deregister(ws);
	}

	/**
	 * Returns the actual soap server instance. This is useful, if the user wants
	 * to communicate using a specific channel.
	 * 
	 * @return the soap server running on the wrapped transport
	 */
	public SOAPServer getServer() {
		return server;
	}

	/**
	 * Creates and starts a soap transport using the information given in the
	 * configuration.
	 * 
	 * @return the created and started ServiceContainer
	 * @exception
	 *                Exception when service container cannot be created or
	 *                started.
	 */
	public synchronized static ServiceContainer startLocalServiceContainer()
			throws Exception {
		// Creation and start happen under the class lock, so concurrent callers share one
		// container and it is started once.
		if (localContainer == null) {
			// create a local service container
			localContainer = new ServiceContainer();
			localContainer.server.start();
		}
		return localContainer;
	}

	/**
	 * Closes and stops the local service container. If the transport is
	 * stopped properly, the calling of this method makes it possible to newly
	 * create a local service container.
	 * 
	 * @exception IOException
	 *                when the transport cannot be stopped correctly.
	 */
	public synchronized static void closeLocalServiceContainer()
			throws IOException {
		if (localContainer != null) {
			localContainer.server.stop();
			// Clearing the reference is what allows a new container to be created afterwards; if
			// stop throws, the old one stays registered.
			localContainer = null;
		}
	}

	/**
	 * Returns null until startLocalServiceContainer has run or after closeLocalServiceContainer.
	 */
	public synchronized static ServiceContainer getLocalServiceContainer(){
		return localContainer;
	}
}
