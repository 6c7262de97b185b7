/*
 * Starts a middleware on port 18300 with two updatable sensor services, Temp and Light, and drives
 * them with raw SOAP calls. These calls store context, query it with XPath, reject context without
 * a contextID and replace the single Light entry. A second test subscribes a local ContextReceiver
 * through SubscriptionClient, and a foreign receiver through a hand-written envelope answered by a
 * small HTTP server. It then checks which stored contexts reach each receiver and that
 * unsubscribing stops only the first. Other tests reuse the callAt and service helpers.
 */
package at.ac.tuwien.vitalab.cosine;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.processing.notification.SubscriptionClient;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;
import at.ac.tuwien.vitalab.middleware.soap.SoapFault;

import com.sun.net.httpserver.HttpServer;

import edu.wustl.mobilab.sliver.soap.j2se.HTTPChannel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

/**
 * Updatable sensors deployed in a running middleware, stored to, queried
 * and subscribed to over SOAP.
 */
public class SensorTest {

	static final String URL = "http://127.0.0.1:18300/services/";
	static final String TEMP = "http://www.vitalab.tuwien.ac.at/cosine/Temp";

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.configure("sensor/middleware.conf", "soap.port=18300");
		Middleware.start();
		Hashtable id = new Hashtable();
		id.put("uuid", "temp-sensor");
		// The two deployments differ only in their last flag and behave differently in the store
		// test. Temp rejects context without a contextID and keeps one entry per room, while Light
		// accepts it and keeps a single entry that each store replaces.
		new UpdatableSensorWebService("Temp", "urn:test:temp", true, true, true).deploy(id);
		id.put("uuid", "light-sensor");
		new UpdatableSensorWebService("Light", "urn:test:light", true, true, false).deploy(id);
	}

	@AfterClass
	public static void stop() throws Exception {
		Middleware.stop();
	}

	/**
	 * With a null room the contextID element is left out entirely, which the store test uses to
	 * provoke the No contextID fault.
	 */
	static ContextData temp(String room, int value) throws Exception {
		return new ContextData("<Temp xmlns='" + ContextDataTest.CD + "'><value>" + value + "</value>"
			+ (room == null ? "" : "<contextID room='" + room + "'/>") + "</Temp>");
	}

	static Object call(String namespace, String operation, Object... arguments) throws Exception {
		return callAt(URL, namespace, operation, arguments);
	}

	/**
	 * Every argument is added in order under the same property name arg.
	 */
	static Object callAt(String url, String namespace, String operation, Object... arguments) throws Exception {
		SoapObject request = new SoapObject(namespace, operation);
		for (Object argument : arguments)
			request.addProperty("arg", argument);
		return new HTTPChannel((HttpURLConnection) new URL(url).openConnection(), namespace).call(request);
	}

	static String post(String url, String envelope) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(envelope.getBytes("UTF-8"));
		// HttpURLConnection throws from getInputStream on an error status, so for codes of 400 and
		// above the body is read from the error stream, and callers get a SOAP fault back as text.
		return new String((connection.getResponseCode() < 400 ? connection.getInputStream()
			: connection.getErrorStream()).readAllBytes(), "UTF-8");
	}

	/**
	 * Takes the first service whose namespace attribute matches. If none matches, next() throws
	 * NoSuchElementException.
	 */
	public static ServiceInfo service(final String namespace) {
		return (ServiceInfo) Middleware.getServiceDatabase().getServices(new AServiceQuery() {
			protected boolean matches(ServiceInfo info) {
				return namespace.equals(info.getAttribute(ServiceInfo.NAMESPACE));
			}
		}).iterator().next();
	}

	@Test
	public void storesAndQueriesOverSoap() throws Exception {
		// Kitchen is stored twice but appears once in the result, after hall, with the later value
		// 21 and the sensor's deploy uuid, since temp() gives it only a room.
		call(TEMP, "storeContextInfo", temp("kitchen", 20));
		call(TEMP, "storeContextInfo", temp("hall", 25));
		call(TEMP, "storeContextInfo", temp("kitchen", 21));
		Vector all = (Vector) call(TEMP, "getContextInfo", "");
		assertEquals("hall kitchen", ContextDataTest.rooms(all));
		ContextData kitchen = (ContextData) all.get(1);
		assertEquals("21", kitchen.getElement(0).getText(0));
		assertEquals("temp-sensor", kitchen.getUUID());
		assertEquals("hall", ContextDataTest.rooms((Vector) call(TEMP, "getContextInfo", "/*[contextID/@room='hall']")));
		try {
			call(TEMP, "storeContextInfo", temp(null, 1));
			fail("stored without contextID");
		} catch (SoapFault fault) {
			assertEquals("No contextID.", fault.getMessage());
		}

		String light = "http://www.vitalab.tuwien.ac.at/cosine/Light";
		ContextData lux = new ContextData("<Light xmlns='urn:test:light'><lux>300</lux></Light>");
		call(light, "storeContextInfo", lux);
		call(light, "storeContextInfo", new ContextData("<Light xmlns='urn:test:light'><lux>500</lux></Light>"));
		Vector replaced = (Vector) call(light, "getContextInfo", "");
		assertEquals(1, replaced.size());
		assertEquals("500", ((ContextData) replaced.get(0)).getElement(0).getText(0));
		assertEquals("light-sensor", ((ContextData) replaced.get(0)).getUUID());
	}

	@Test
	public void notifiesKnownServicesAndAliens() throws Exception {
		ContextReceiver receiver = new ContextReceiver("urn:test:receiver");
		Middleware.deployService(receiver);
		SubscriptionClient client = new SubscriptionClient(receiver);
		// The query only matches lab context, so the office store below must not notify.
		String id = client.subscribeTo(service(TEMP), "/*[contextID/@room='lab']");

		final BlockingQueue<String> alien = new LinkedBlockingQueue<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18399), 0);
		server.createContext("/alien", exchange -> {
			alien.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] answer = ("<v:Envelope xmlns:v='http://schemas.xmlsoap.org/soap/envelope/'><v:Body/></v:Envelope>").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		String subscribe = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'"
			+ " xmlns:i='http://www.w3.org/2001/XMLSchema-instance' xmlns:d='http://www.w3.org/2001/XMLSchema'>"
			+ "<s:Header><c:ContextNotificationReceiver xmlns:c='http://www.contextlab.example/cosine/'>"
			+ "<c:ReceiverType>alien</c:ReceiverType><c:Address>http://127.0.0.1:18399/alien</c:Address>"
			+ "</c:ContextNotificationReceiver></s:Header><s:Body><t:subscribe xmlns:t='" + TEMP + "'>"
			+ "<query i:type='d:string'>/*[contextID/@room='lab']</query><id i:type='d:string'>alien-1</id>"
			+ "</t:subscribe></s:Body></s:Envelope>";
		// The same subscription, with ID alien-1, is posted twice. The first reply must be false
		// and the second true, so the two posts cannot be swapped or merged.
		assertTrue(post(URL, subscribe).contains(">false</return>"));
		assertTrue(post(URL, subscribe).contains(">true</return>"));

		call(TEMP, "storeContextInfo", temp("office", 19));
		call(TEMP, "storeContextInfo", temp("lab", 30));
		// The first notification the receiver gets must come from the lab store, since the office
		// store before it does not match.
		Object[] notification = receiver.notifications.poll(10, TimeUnit.SECONDS);
		assertEquals(id, notification[0]);
		assertEquals("lab", ContextDataTest.rooms((Vector) notification[1]));
		String alienNotification = alien.poll(10, TimeUnit.SECONDS);
		assertTrue(alienNotification, alienNotification.contains("contextListNotification")
			&& alienNotification.contains("alien-1") && alienNotification.contains(">30</"));

		// After unsubscribing, the receiver gets nothing within 3 seconds, while the foreign
		// subscription, which was never cancelled, still receives the value 31.
		client.unsubscribeFrom(id);
		call(TEMP, "storeContextInfo", temp("lab", 31));
		assertNull(receiver.notifications.poll(3, TimeUnit.SECONDS));
		assertTrue(alien.poll(10, TimeUnit.SECONDS).contains(">31</"));
		server.stop(0);
	}
}
