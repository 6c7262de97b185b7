/*
 * Tests the CMS deployed on the middleware with the shipped context model, one sensor plug-in
 * (BuildingSensor) and two rating plug-ins. The method order is fixed by name, so a_ stores the
 * building and room contexts before b_ runs. a_ checks storing, the resulting profile entries and
 * XPath-style queries over the stored contexts. b_ sets up three subscribers to room contexts: a
 * deployed ContextReceiver, a receiver reached by a raw SOAP request with a plain HTTP address,
 * and a local query. It then checks which of them are notified before and after unsubscribing,
 * along with the ratings kept for the room's sensor.
 */
package at.ac.tuwien.vitalab.cosine;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.contextrouting.ContextRoutingService;
import at.ac.tuwien.vitalab.cosine.processing.notification.AContextQuery;
import at.ac.tuwien.vitalab.cosine.processing.notification.NotificationReceiverHeader;
import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.cosine.rating.HopRating;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;
import at.ac.tuwien.vitalab.middleware.soap.SoapFault;
import at.ac.tuwien.vitalab.middleware.soap.header.SoapHeaders;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ini4j.Ini;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The CMS as CMS.main joins it, with the shipped context model, a sensor
 * plug-in and the rating plug-ins named in its settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CMSTest {

	public static final String CD = ContextDataTest.CD;
	static final String CMS_URL = "http://127.0.0.1:18600/services/";

	/** A sensor plug-in, as a user writes one. */
	public static class BuildingSensor extends UpdatableSensorWebService {
		public BuildingSensor() {
			super("Building", CD, true, true, true);
		}
	}

	static CMS cms;

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.useContextModel();
		// CIMSConfiguration reads rating.classes as comma-separated entries of the form "class min
		// max weight". So FreshnessRating gets 0, 60000 and weight 1, and HopRating gets -2, 6 and
		// weight 2. sensor.classes names the single sensor plug-in deployed at start.
		System.setProperty("cims.config", TestSupport.writeConfiguration("cms/cims.conf",
			"sensor.classes=" + BuildingSensor.class.getName(),
			"rating.classes=at.ac.tuwien.vitalab.cosine.rating.FreshnessRating 0 60000 1, "
				+ HopRating.class.getName() + " -2 6 2").getPath());
		TestSupport.configure("cms/middleware.conf", "soap.port=18600");
		Middleware.start();
		cms = new CMS();
		cms.deploy();
	}

	@AfterClass
	public static void stop() throws Exception {
		cms.shutdown();
		Middleware.stop();
	}

	public static ContextData context(String type, String name, String value) throws Exception {
		return new ContextData("<" + type + " xmlns='" + CD + "'><value>" + value + "</value><contextID name='"
			+ name + "'/></" + type + ">");
	}

	static Object call(String operation, Object... arguments) throws Exception {
		return SensorTest.callAt(CMS_URL, CMS.WSNAMESPACE, operation, arguments);
	}

	static String names(Object contexts) {
		String result = "";
		for (Object context : (Vector) contexts)
			result += ((ContextData) context).getContextIDAttributes().get("name") + "=" + ((ContextData) context).getElement(0).getText(0) + " ";
		return result.trim();
	}

	@Test
	public void a_storesThroughSensorsOfTheModel() throws Exception {
		// The Building plug-in is expected to have written its uuid into the profile's "Building@"
		// section for the model's namespace.
		Ini profile = Utils.readIniFiles("conf/profile.ini");
		String building = profile.get("Building@" + CD).get("uuid");
		assertNotNull("plug-in not deployed", building);

		call("storeContextInfo", context("Building", "main", "3"));
		call("storeContextInfo", context("Room", "kitchen", "21"));
		call("storeContextInfo", context("Room", "hall", "25"));
		// The profile is read again after the stores. The Room section must now exist and carry
		// the Building's uuid as its belongsTo value.
		profile = Utils.readIniFiles("conf/profile.ini");
		assertEquals(building, profile.get("Room@" + CD).get("belongsTo"));
		assertNotNull(profile.get("Room@" + CD).get("uuid"));
		try {
			// Garage is not a type in the context model, so this store must come back as a
			// SoapFault.
			call("storeContextInfo", context("Garage", "g", "1"));
			fail("stored a type the model does not know");
		} catch (SoapFault expected) {
		}

		assertEquals("main=3", names(call("getContextInfo", "/Building")));
		assertEquals("kitchen=21 hall=25", names(call("getContextInfo", "/Building/Room")));
		// The predicate keeps only rooms whose value is above 22. That leaves hall=25 and drops
		// kitchen=21.
		assertEquals("hall=25", names(call("getContextInfo", "//Room[value>22]")));
		try {
			// No source matches an attribute in that namespace, so the call must fail with exactly
			// this fault message.
			call("getContextInfo", "//Room[@*[namespace-uri()='urn:nothing']]");
			fail("no fault without a source");
		} catch (SoapFault fault) {
			assertEquals("No suitable source for query found.", fault.getMessage());
		}
	}

	@Test
	public void b_notifiesSubscribersAndRatesTheSensors() throws Exception {
		ContextReceiver receiver = new ContextReceiver("urn:test:cms-client");
		Middleware.deployService(receiver);
		NotificationReceiverHeader header = new NotificationReceiverHeader();
		header.setReceiverName(receiver.getServiceID());
		header.setReceiverNamespace(receiver.getServiceNamespace());
		SoapHeaders headers = new SoapHeaders();
		headers.addHeader(header);
		ServiceInfo cmsInfo = SensorTest.service(CMS.WSNAMESPACE);
		// Like SubscriptionHandler.subscribe, the call answers false for a new ID. It answers true
		// when the same ID is subscribed a second time, which adds no second subscription.
		assertEquals(false, cmsInfo.invokeOperation("subscribe", new Object[] { "/Building/Room", "known-1" }, null, headers));
		assertEquals(true, cmsInfo.invokeOperation("subscribe", new Object[] { "/Building/Room", "known-1" }, null, headers));

		final BlockingQueue<String> alien = new LinkedBlockingQueue<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18699), 0);
		// The handler records each request body for the later checks. It answers with an empty
		// SOAP envelope so that the notification call returns normally.
		server.createContext("/", exchange -> {
			alien.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] answer = "<v:Envelope xmlns:v='http://schemas.xmlsoap.org/soap/envelope/'><v:Body/></v:Envelope>".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		// A hand-written SOAP subscribe request. Its header names a receiver type and a plain
		// address instead of a deployed service. The expected response is false, because "alien-1"
		// is a new ID.
		String subscribe = SensorTest.post(CMS_URL, "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'"
			+ " xmlns:i='http://www.w3.org/2001/XMLSchema-instance' xmlns:d='http://www.w3.org/2001/XMLSchema'>"
			+ "<s:Header><c:ContextNotificationReceiver xmlns:c='http://www.contextlab.example/cosine/'>"
			+ "<c:ReceiverType>alien</c:ReceiverType><c:Address>http://127.0.0.1:18699/</c:Address>"
			+ "</c:ContextNotificationReceiver></s:Header><s:Body><m:subscribe xmlns:m='" + CMS.WSNAMESPACE + "'>"
			+ "<query i:type='d:string'>//Room</query><id i:type='d:string'>alien-1</id></m:subscribe></s:Body></s:Envelope>");
		assertTrue(subscribe, subscribe.contains(">false</return>"));

		final BlockingQueue<Vector> local = new LinkedBlockingQueue<Vector>();
		AContextQuery query = new AContextQuery() {
			public void stop() {
			}

			public String getQueryString() {
				return "/Building/Room";
			}

			public void contextQueryNotification(ContextData context) {
				local.add(new Vector(java.util.Arrays.asList(context)));
			}

			public void contextQueryNotification(Vector contexts) {
				local.add(contexts);
			}
		};
		// The local query uses the same path as "known-1" and pushes every notification into the
		// local queue. false means it is a new subscription.
		assertFalse(cms.subscribeLocally(query));

		// the routing announces the room's sensor again, as when it comes back; each query keeps it
		ServiceInfo room = SensorTest.service("http://www.vitalab.tuwien.ac.at/cosine/Room");
		ContextRoutingService.getInstance().newService(room);
		// This gives the re-announcement five seconds to take effect before the store that all
		// three receivers must see.
		Thread.sleep(5000);
		call("storeContextInfo", context("Room", "kitchen", "22"));
		// Each poll waits up to 10 seconds. Element 0 of the notification is the subscription ID,
		// and element 1 holds the matching contexts.
		Object[] notification = receiver.notifications.poll(10, TimeUnit.SECONDS);
		assertEquals("known-1", notification[0]);
		assertTrue(names(notification[1]), names(notification[1]).contains("kitchen=22"));
		assertTrue(names(local.poll(10, TimeUnit.SECONDS)).contains("kitchen=22"));
		String alienNotification = alien.poll(10, TimeUnit.SECONDS);
		assertTrue(alienNotification, alienNotification.contains("alien-1") && alienNotification.contains(">22</"));

		HopRating hops = null;
		for (Object rating : ARating.getRatingModules())
			if (rating instanceof HopRating)
				hops = (HopRating) rating;
		// Two ratings are kept for the room's sensor, one for each of the two rating plug-ins
		// configured in start().
		assertEquals(2, at.ac.tuwien.vitalab.cosine.contextrouting.RatingAccess.numberOfRatings(room));
		assertEquals(0.5, at.ac.tuwien.vitalab.cosine.contextrouting.RatingAccess.rating(hops, room), 0.001);

		call("unsubscribe", "known-1");
		cms.unsubscribeLocally(query);
		try {
			// The first call already removed "known-1". So this second call reaches the unknown-ID
			// case, and its message arrives as the fault text.
			call("unsubscribe", "known-1");
			fail("unsubscribed an unknown ID");
		} catch (SoapFault fault) {
			assertEquals("Unknown subscription ID.", fault.getMessage());
		}
		// Only "alien-1" is still subscribed. It must receive the value 23, while the other two
		// queues must stay empty for 2 seconds and 1 second.
		call("storeContextInfo", context("Room", "kitchen", "23"));
		assertTrue(alien.poll(10, TimeUnit.SECONDS).contains(">23</"));
		assertNull(receiver.notifications.poll(2, TimeUnit.SECONDS));
		assertNull(local.poll(1, TimeUnit.SECONDS));
		server.stop(0);
	}
}
