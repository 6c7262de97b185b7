/*
 * Starts a middleware with the shipped context model and exercises the routing singleton. It
 * checks which sensors and which XPath a query is sent to, how ratings change that choice, how a
 * subscription learns of newly announced sensors, and which malformed paths raise which errors.
 * Tests run in name order because the first creates the Room sensor that the second reuses.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.rating.FreshnessRating;
import at.ac.tuwien.vitalab.cosine.rating.HopRating;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Routing of queries and subscriptions over the shipped context model (Building, Room in it),
 * with sensors deployed in a running middleware and announced with newService, as the CMS does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContextRoutingTest {

	static final String NS = "http://www.vitalab.tuwien.ac.at/cosine/contextdata";

	static ContextRoutingService routing;
	static ServiceInfo building, room;

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.useContextModel();
		TestSupport.configure("routing/middleware.conf", "soap.port=18500");
		Middleware.start();
		routing = ContextRoutingService.getInstance();
		building = sensor("Building", "b1", null, "main");
	}

	@AfterClass
	public static void stop() throws Exception {
		Middleware.stop();
	}

	/** Deploys a sensor and announces it to the routing. */
	static ServiceInfo sensor(String type, String uuid, String belongsTo, String name) {
		// The table passed to deploy carries uuid and name, plus belongsTo for a child pointing at
		// its parent's uuid, as r1 points at b1.
		Hashtable id = new Hashtable();
		id.put("uuid", uuid);
		id.put("name", name);
		if (belongsTo != null)
			id.put("belongsTo", belongsTo);
		new UpdatableSensorWebService(type, NS, true, true, true).deploy(id);
		// Finds the deployed service by the cosine namespace plus the type name, because
		// newService needs the ServiceInfo from the service database.
		ServiceInfo info = (ServiceInfo) Middleware.getServiceDatabase().getServices(new AServiceQuery() {
			protected boolean matches(ServiceInfo info) {
				return ("http://www.vitalab.tuwien.ac.at/cosine/" + type).equals(info.getAttribute("namespace"));
			}
		}).iterator().next();
		routing.newService(info);
		return info;
	}

	static String answer(String xpath) throws Exception {
		// Slot 0 holds the XPath to forward and slot 1 the chosen sensors, joined here as "xpath
		// -> ids". With no sensor and no XPath the string is just " ->".
		Object[] destination = routing.findQueryDestination(xpath);
		String result = destination[0] + " ->";
		for (ServiceInfo sensor : (ServiceInfo[]) destination[1])
			result += " " + sensor.getId();
		return result;
	}

	static void assertError(String xpath, String message) {
		try {
			routing.findQueryDestination(xpath);
			fail("no error for " + xpath);
		} catch (Exception expected) {
			assertTrue(expected.toString(), String.valueOf(expected.getMessage()).startsWith(message));
		}
	}

	@Test
	public void announcedSensorsReachSubscriptionsAndRatingsPickTheLevel() throws Exception {
		final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
		IContextRoutingServiceCallback callback = new IContextRoutingServiceCallback() {
			public void queryUpdate(Object[] result, String id) {
				String answer = id + " " + result[0] + " ->";
				for (ServiceInfo sensor : (ServiceInfo[]) result[1])
					answer += " " + sensor.getAttribute("id");
				updates.add(answer);
			}
		};
		routing.findSubscriptionDestination("/Building/Room", "s1", callback);
		assertEquals("s1 /Building/Room -> Building", updates.poll(1, TimeUnit.SECONDS));
		room = sensor("Room", "r1", "b1", "kitchen");
		assertEquals("s1 /* -> Room", updates.poll(10, TimeUnit.SECONDS));

		assertEquals("/* -> Room", answer("/Building/Room"));
		// Both levels get the same freshness rating. With Building at 10 and Room at 2 the query
		// goes to Building, and raising Room to 20 moves it back to Room.
		FreshnessRating rating = new FreshnessRating();
		routing.updateServiceRating(building, rating, 10);
		routing.updateServiceRating(room, rating, 2);
		assertEquals("/Building/Room -> Building", answer("/Building/Room"));
		routing.updateServiceRating(room, rating, 20);
		assertEquals("/* -> Room", answer("/Building/Room"));
		assertTrue(RatingAccess.rating(new HopRating(), room) > RatingAccess.rating(rating, room));
		ContextRoutingServiceInfo stored = ContextRoutingServiceInfo.getInstance("r1");
		stored.updateRating(1, 7);
		assertEquals(7, stored.getRatingValue(1));

		routing.removeSubscriptionDestination("s1");
		routing.newService(room);
		assertNull(updates.poll(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void findsTheSensorsAndTheXPathToSend() throws Exception {
		// Needed only when this test runs alone; otherwise the first test has already set room.
		if (room == null)
			room = sensor("Room", "r1", "b1", "kitchen");
		assertEquals("/* -> Room", answer("//Room"));
		assertEquals("/* -> Room", answer("/Building/Room[@name='kitchen']"));
		assertEquals("/* -> Room", answer("/Building/Room[contextID/@name='kitchen']"));
		assertEquals("/* -> Building", answer("//Building[@*[namespace-uri()='" + NS + "']]"));
		assertEquals(" ->", answer("//Building[@*[namespace-uri()='urn:other']]"));
		assertEquals("/Room[value>20] -> Room", answer("/Building/Room[value>20]"));
		assertEquals("/Building/Room[@name='attic'] -> Building", answer("/Building/Room[@name='attic']"));
		assertEquals("/* -> Room", answer("//Room"));
		assertEquals("/Building/Room[@name] -> Room", answer("/Building/Room[@name]"));
		// Each error is matched only by the start of its message.
		assertError("/Room/Building", "PATH-ERROR");
		assertError("/Building/Room[", "Could not create parser");
		assertError("Building/Room", "PARSER-ERROR");
		assertError("/*", "XPATH-Error");
		assertError("/Building/Person", "PATH-ERROR");
	}

	@Test
	public void pathReconstructorPrintsItsPaths() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// System.out is swapped for a buffer around main and restored in finally, so a failure
			// in main still leaves later tests printing to the console.
			ContextRoutingPathReconstructor.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("TEST:\ta -> d:\nresultVector\na ,b ,d ,"));
	}
}
