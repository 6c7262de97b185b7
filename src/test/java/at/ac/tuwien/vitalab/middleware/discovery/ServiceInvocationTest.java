/*
 * Starts the middleware on port 18080 with one shared EchoService and calls it two ways. One path
 * goes through the ServiceDB's local entry, the other through a ServiceInfo built from this host's
 * own URL and UUID, as for a remote host. The tests cover value round trips, mapped operation
 * names, faults, the InfoService description and change log, asynchronous callbacks, one-way
 * messages, socket use of UDP attribute queries, refetching status changes, and advertisement
 * frequency. SocketTransportTest reuses overNetwork, sample and assertFault with another
 * transport.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.middleware.EchoService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;
import at.ac.tuwien.vitalab.middleware.soap.SoapFault;
import at.ac.tuwien.vitalab.middleware.soap.services.InfoService;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls a deployed service as the middleware joins it: in-process through the ServiceDB's local
 * ServiceInfo (LocalChannel), and over HTTP through a ServiceInfo of this host's URL, as for a
 * remote host; and the UDP commands and advertisements of its registry.
 */
public class ServiceInvocationTest {

	/**
	 * One instance is shared so that oneWayMessage can read its lastNote and the InfoService test
	 * can undeploy and redeploy the same object.
	 */
	static EchoService echo = new EchoService();

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.configure("http/middleware.conf", "soap.port=18080");
		Middleware.start();
		Middleware.deployService(echo);
	}

	@AfterClass
	public static void stop() throws Exception {
		Middleware.stop();
	}

	/** The ServiceDB's entry of the local service with this namespace. */
	static ServiceInfo local(final String namespace) {
		// Returns the first match, so it throws NoSuchElementException when nothing with that
		// namespace is in the ServiceDB.
		return (ServiceInfo) Middleware.getServiceDatabase().getServices(new AServiceQuery() {
			protected boolean matches(ServiceInfo info) {
				return namespace.equals(info.getAttribute(ServiceInfo.NAMESPACE));
			}
		}).iterator().next();
	}

	/** A ServiceInfo that reaches the service at this host's URL, as one of another host does. */
	static ServiceInfo overNetwork(String namespace) {
		ServiceDB db = Middleware.getServiceDatabase();
		String uuid = MiddlewareConfiguration.getHostUUID();
		String url = ServiceContainer.getLocalServiceContainer().getServiceURL();
		// The host-level entry is built from this host's own UUID and service URL; for
		// InfoService's namespace this entry itself is returned.
		ServiceInfo info = new ServiceInfo(url, uuid, db);
		if (InfoService.NAMESPACE.equals(namespace))
			return info;
		// Other namespaces get a child entry of the host entry, whose URL is then set to the same
		// container URL.
		ServiceInfo service = new ServiceInfo(info, namespace, uuid, db);
		service.updateUrl(url);
		return service;
	}

	/** A value of every type that the envelope carries. */
	static Vector sample() {
		Hashtable table = new Hashtable();
		table.put("list", new Vector(Arrays.asList("x", 2)));
		// 1L << 40 is 1099511627776, beyond int range, so the echo has to return it as a Long.
		table.put("long", Long.valueOf(1L << 40));
		return new Vector(Arrays.asList("text", 42, Boolean.TRUE, null, table));
	}

	@Test
	public void callsInProcessAndOverHttpKeepingVectorsAndHashtables() throws Exception {
		// equals on Vector and Hashtable compares elements, so any change of type, order or null
		// on the way fails here.
		assertEquals(sample(), local(EchoService.NAMESPACE).invokeOperation("echo", new Object[] { sample() }, null));
		assertEquals(sample(), overNetwork(EchoService.NAMESPACE).invokeOperation("echo", new Object[] { sample() }, null));
	}

	@Test
	public void mappedOperationAndInvocationContext() throws Exception {
		ServiceInfo service = overNetwork(EchoService.NAMESPACE);
		// "sum" is mapped to add, so the call runs add(2, 3) and returns 5.
		assertEquals(5, service.invokeOperation("sum", new Object[] { 2, 3 }, null));
		// The call goes to this host itself, so the recipient host ID read from the incoming
		// headers is its own UUID.
		assertEquals("to " + MiddlewareConfiguration.getHostUUID(),
			service.invokeOperation("recipient", new Object[] { "to " }, null));
	}

	@Test
	public void faultsCarryTheirMessage() throws Exception {
		ServiceInfo[] services = { local(EchoService.NAMESPACE), overNetwork(EchoService.NAMESPACE) };
		for (ServiceInfo service : services) {
			assertFault("boom", service, "fail", "boom");
			assertFault("Unknown operation 'nosuch'", service, "nosuch", "x");
			// Faults from the service or an unknown operation must not mark the ServiceInfo
			// inactive.
			assertFalse(service.isInactive());
		}
		assertFault("No service for namespace 'urn:none'", overNetwork("urn:none"), "echo", "x");
	}

	static void assertFault(String message, ServiceInfo service, String operation, Object argument)
			throws Exception {
		try {
			service.invokeOperation(operation, new Object[] { argument }, null);
			fail("no fault");
		} catch (SoapFault fault) {
			// startsWith allows the fault message to carry more detail after the expected text.
			assertTrue(fault.getMessage(), fault.getMessage().startsWith(message));
		}
	}

	@Test
	public void infoServiceDescribesServicesAndTheirChanges() throws Exception {
		ServiceInfo info = overNetwork(InfoService.NAMESPACE);
		Hashtable description = (Hashtable) info.invokeOperation("getServiceInfo",
			new Object[] { EchoService.NAMESPACE }, null);
		assertEquals("echo", ((Hashtable) description.get("attributes")).get("kind"));
		Hashtable sum = (Hashtable) description.get("op.sum");
		assertEquals("int", sum.get("return"));
		assertEquals(Arrays.asList("int", "int"), sum.get("params"));
		assertEquals("the add operation", ((Hashtable) sum.get("description")).get("text"));
		assertEquals(Arrays.asList("java.lang.String"), ((Hashtable) description.get("op.recipient")).get("params"));

		ServiceInfo remoteEcho = overNetwork(EchoService.NAMESPACE);
		assertEquals("echo", remoteEcho.getAttribute("kind"));
		assertEquals("int", remoteEcho.getReturnType("sum"));
		assertTrue(remoteEcho.getOperationnames().containsAll(Arrays.asList("echo", "sum", "note")));

		// The serial is taken before undeploying so that the range serial to serial + 1 covers
		// exactly this change.
		int serial = Middleware.getInfoService().getSerial();
		Middleware.undeployService(echo);
		Vector changes = (Vector) info.invokeOperation("getStatusChanges", new Object[] { serial, serial + 1 }, null);
		// Redeployed before the assertion, so later tests still find the service even when the
		// check fails.
		Middleware.deployService(echo);
		// The result is expected as two lists: the first empty, the second holding the undeployed
		// namespace.
		assertEquals(Arrays.asList(new Vector(), new Vector(Arrays.asList(EchoService.NAMESPACE))), changes);
		// Range 0 to 1000 spans back to the deployment in start(), so the namespace must be in the
		// first list.
		Vector all = (Vector) info.invokeOperation("getStatusChanges", new Object[] { 0, 1000 }, null);
		assertTrue(((Vector) all.get(0)).contains(EchoService.NAMESPACE));
	}

	@Test
	public void asynchronousCallsReachTheReceiver() throws Exception {
		// Capacity 2: add throws IllegalStateException if a third answer arrives.
		final BlockingQueue answers = new ArrayBlockingQueue(2);
		ICallbackReceiver receiver = new ICallbackReceiver() {
			public void callback(String messageID, Object object) {
				answers.add(messageID + " " + object);
			}

			public void error(String messageID, Exception exception) {
				answers.add(messageID + " error " + exception.getMessage());
			}
		};
		ServiceInfo service = local(EchoService.NAMESPACE);
		Object id = service.invokeOperation("echo", new Object[] { "later" }, receiver);
		// The value returned by invokeOperation is the messageID that the receiver later gets.
		assertEquals(id + " later", answers.poll(20, TimeUnit.SECONDS));
		id = service.invokeOperation("fail", new Object[] { "broken" }, receiver);
		assertEquals(id + " error broken", answers.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void oneWayMessage() throws Exception {
		overNetwork(EchoService.NAMESPACE).sendMessage("note", new Object[] { "hello" });
		// Waits on echo's monitor, which note() notifies; the loop repeats one-second waits until
		// lastNote is set or 10 s have passed.
		synchronized (echo) {
			for (long end = System.currentTimeMillis() + 10000; echo.lastNote == null
					&& System.currentTimeMillis() < end;)
				echo.wait(1000);
		}
		assertEquals("hello", echo.lastNote);
	}

	@Test
	public void udpCommandsCloseTheirSockets() throws Exception {
		ServiceInfo info = overNetwork(InfoService.NAMESPACE);
		// One call before counting, so sockets or threads opened once do not count as leaks.
		ServiceRegistry.retrieveAttributesViaUDP(info, EchoService.NAMESPACE);
		// Counts open file descriptors through /proc/self/fd, which exists on Linux; 50 calls may
		// leave fewer than 10 more.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			assertEquals("echo", ServiceRegistry.retrieveAttributesViaUDP(info, EchoService.NAMESPACE).get("kind"));
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	/** Changes of a serial that could not be fetched are fetched on its next announcement. */
	@Test
	public void statusChangesAreFetchedAgainAfterAFailure() throws Exception {
		// A fresh ServiceDB, so only these two announcements fill it.
		ServiceDB db = new ServiceDB();
		String uuid = MiddlewareConfiguration.getHostUUID();
		String serial = String.valueOf(Middleware.getInfoService().getSerial());
		// Port 1 is not listened on, so fetching this serial's changes fails; the second
		// announcement has the same serial and a reachable URL and is expected to fetch them.
		db.updateFromHost("instance", serial, uuid, "http://127.0.0.1:1/services", null);
		db.updateFromHost("instance", serial, uuid, ServiceContainer.getLocalServiceContainer().getServiceURL(), null);
		assertTrue(db.getServices().size() > 1);
	}

	/** With no other host heard, advertisements follow adv.interval (5 s), not every second. */
	@Test
	public void advertisesOncePerInterval() throws Exception {
		// Listens on the advertisement port in the multicast group and counts datagrams that
		// contain this host's UUID.
		MulticastSocket socket = new MulticastSocket(MiddlewareConfiguration.getAdvertisementPort());
		socket.joinGroup(InetAddress.getByName("239.255.255.253"));
		socket.setSoTimeout(1000);
		int count = 0;
		for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end;) {
			try {
				DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
				socket.receive(packet);
				if (new String(packet.getData(), 0, packet.getLength()).contains(MiddlewareConfiguration.getHostUUID()))
					count++;
			} catch (SocketTimeoutException e) {
			}
		}
		socket.close();
		// In 6 s a 5-s interval gives one or two advertisements, and 3 leaves slack; one per
		// second would give about six.
		assertTrue(count + " advertisements", count <= 3);
	}
}
