/*
 * Tests an aggregation plug-in end to end. The test starts the middleware with a one-second
 * notification delay and deploys the Room aggregation service as "room-1". It then deploys two
 * updatable sensors whose identity names "room-1" as the context they belong to, and stores values
 * into them. Each check reads the room's own context and looks for each sensor's context by UUID.
 * It asserts that the newest value shows up, including a value stored after the delay has passed.
 */
package at.ac.tuwien.vitalab.cosine;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.webservice.AContextAggregationWebService;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's aggregation plug-in publishes the newest context of the sensors that belong to it.
 */
public class AggregationTest {

	/** The plug-in, as a user writes one. */
	public static class Room extends AContextAggregationWebService {
		public Room() {
			super("Room", "urn:test:room", true, true);
		}
	}

	static Room room;

	@BeforeClass
	public static void start() throws Exception {
		// The property must be set before anything loads CIMSConfiguration, because that class
		// reads its configuration file once, into a static field, when it is initialised.
		System.setProperty("cims.config", TestSupport.writeConfiguration("aggregation/cims.conf",
			"notification.maxdelay=1").getPath());
		TestSupport.configure("aggregation/middleware.conf", "soap.port=18400", "adv.interval=1");
		Middleware.start();
		room = new Room();
		room.deploy(id("room-1", null));
	}

	@AfterClass
	public static void stop() throws Exception {
		Middleware.stop();
	}

	static Hashtable id(String uuid, String belongsTo) {
		Hashtable id = new Hashtable();
		id.put("uuid", uuid);
		if (belongsTo != null)
			id.put("belongsTo", belongsTo);
		return id;
	}

	static UpdatableSensorWebService sensor(String type, String uuid) {
		UpdatableSensorWebService sensor = new UpdatableSensorWebService(type, "urn:test:room", true, true, false);
		sensor.deploy(id(uuid, "room-1"));
		return sensor;
	}

	/** The value of the sensor's context in the room's context, or null. */
	static String value(String uuid) throws Exception {
		ContextData context = (ContextData) room.getContextInfo("").get(0);
		for (int i = 0; i < context.getChildCount(); i++)
			if (context.getChild(i) instanceof ContextData && uuid.equals(((ContextData) context.getChild(i)).getUUID()))
				return ((ContextData) context.getChild(i)).getElement(0).getText(0);
		return null;
	}

	/** Waits until the room's context holds the sensor's context with this value. */
	static void awaitValue(String uuid, String value) throws Exception {
		// This polls at most 50 times, 200 ms apart, so about 10 seconds. The final assertEquals
		// then reports the expected value against the last one seen.
		for (int i = 0; i < 50 && !value.equals(value(uuid)); i++)
			Thread.sleep(200);
		assertEquals(value, value(uuid));
	}

	static void store(UpdatableSensorWebService sensor, String value) throws Exception {
		sensor.storeContextInfo(new ContextData("<" + sensor.getContextTypeName() + " xmlns='urn:test:room'><value>"
			+ value + "</value></" + sensor.getContextTypeName() + ">"));
	}

	/** Stores the value until the room's context holds it: the room subscribes when it finds the sensor. */
	static void storeUntilPublished(UpdatableSensorWebService sensor, String uuid, String value) throws Exception {
		// Up to 50 stores, 300 ms apart, about 15 seconds in all. The loop stops as soon as the
		// room's context shows the value, so later stores are skipped once the subscription works.
		for (int i = 0; i < 50 && !value.equals(value(uuid)); i++) {
			store(sensor, value);
			Thread.sleep(300);
		}
		awaitValue(uuid, value);
	}

	@Test
	public void publishesTheNewestContextOfEachSensor() throws Exception {
		UpdatableSensorWebService temp = sensor("RoomTemp", "temp-1"), light = sensor("RoomLight", "light-1");
		storeUntilPublished(temp, "temp-1", "20");
		storeUntilPublished(light, "light-1", "300");
		// Two stores in a row with no wait between them. Only the later value, 600, has to reach
		// the room's context.
		store(light, "500");
		store(light, "600");
		awaitValue("light-1", "600");
		// Waiting 1.5 seconds is longer than the notification.maxdelay of 1 second configured in
		// start(), so the next store of 700 is expected to come through as well.
		Thread.sleep(1500);
		store(light, "700");
		awaitValue("light-1", "700");
		awaitValue("temp-1", "20");
		ContextData context = (ContextData) room.getContextInfo("").get(0);
		assertEquals("room-1", context.getUUID());
		assertEquals(3, context.getChildCount());
	}
}
