/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.j2se.JettyTransport, which no reachable
 * registry serves: an HTTP server on the JDK's com.sun.net.httpserver that serves one SOAP request
 * per POST under the given path.
 */
package edu.wustl.mobilab.sliver.soap.j2se;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.wustl.mobilab.sliver.soap.Channel;
import edu.wustl.mobilab.sliver.soap.Fault;
import edu.wustl.mobilab.sliver.soap.SOAPServer;
import edu.wustl.mobilab.sliver.soap.Transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

public class JettyTransport implements Transport {

	private final InetSocketAddress address;
	private final String path;
	private HttpServer httpServer;

	public JettyTransport(String ip, int port, String path) {
		this.address = new InetSocketAddress(ip, port);
		this.path = path;
	}

	public void start(final SOAPServer server) throws IOException {
		httpServer = HttpServer.create(address, 0);
		httpServer.createContext(path, exchange -> server.newConnection(new ExchangeChannel(exchange)));
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
	}

	public void stop() {
		httpServer.stop(0);
	}

	/**
	 * The server side of one HTTP exchange: the request body in, the answer out (HTTP 500 for a
	 * fault, as SOAP 1.1 says).
	 */
	private static class ExchangeChannel extends Channel {

		private final HttpExchange exchange;

		ExchangeChannel(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public Object receiveObject() throws IOException, XmlPullParserException {
			return fromEnvelope(exchange.getRequestBody());
		}

		public void sendObject(Object object) throws IOException {
			byte[] envelope = toEnvelope(object);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(object instanceof Fault ? 500 : 200, envelope.length);
			OutputStream out = exchange.getResponseBody();
			out.write(envelope);
			out.close();
		}

		protected void closeImpl() {
			exchange.close();
		}
	}
}
