/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.SOAPServer, which no reachable registry
 * serves: takes requests from a Transport or a channel, hands each to the handler registered for
 * the namespace of its body and answers on the same channel.
 */
package edu.wustl.mobilab.sliver.soap;

import java.io.IOException;
import java.util.Hashtable;

import org.ksoap2.serialization.SoapObject;

public class SOAPServer {

	/**
	 * What a service method may take beside its parameters: the channel the request came on.
	 */
	public static class InvocationContext {

		public final Channel incomingChannel;

		public InvocationContext(Channel incomingChannel) {
			this.incomingChannel = incomingChannel;
		}
	}

	/**
	 * Serves the requests for one namespace.
	 */
	public interface Handler {

		/**
		 * @return the response object, or a Fault
		 */
		Object handle(SoapObject request, InvocationContext context);
	}

	private final Transport transport;

	private final Hashtable handlers = new Hashtable();

	public SOAPServer(Transport transport) {
		this.transport = transport;
	}

	public void start() throws IOException {
		transport.start(this);
	}

	public void stop() throws IOException {
		transport.stop();
	}

	public void registerService(String namespace, Handler handler) {
		handlers.put(namespace, handler);
	}

	public void deregisterService(String namespace) {
		handlers.remove(namespace);
	}

	/**
	 * Reads one request from the channel, serves it and answers on the channel.
	 */
	public void newConnection(Channel channel) {
		Object response;
		try {
			Object request = channel.receiveObject();
			Handler handler = request instanceof SoapObject
					? (Handler) handlers.get(((SoapObject) request).getNamespace()) : null;
			if (handler == null)
				response = new Fault("Client", "No service for namespace '"
						+ (request instanceof SoapObject ? ((SoapObject) request).getNamespace() : null) + "'.");
			else
				response = handler.handle((SoapObject) request, new InvocationContext(channel));
		} catch (Exception e) {
			response = new Fault("Client", "Invalid request: " + e.getMessage());
		}
		try {
			channel.sendObject(response);
			channel.close();
		} catch (IOException ignored) {
			// the client is gone, as after a one-way message
		}
	}
}
