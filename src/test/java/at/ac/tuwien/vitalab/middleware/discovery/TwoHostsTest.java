/*
 * This JVM runs host A on port 18200, and a child JVM started with its own configuration runs host
 * B on port 18210, both advertising every second. Host A subscribes to remote echo services,
 * WSDeployer deploys EchoService on B, and A then calls it synchronously and asynchronously and
 * watches it go unavailable and available as B stops and restarts. startB and stopB share the
 * middlewareB process handle, and stopB only acts while a process is held. A second test expects
 * attributes to be fetched over SOAP when no UDP answer comes.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.middleware.EchoService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.WSDeployer;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discovery, invocation and callbacks across hosts: this JVM is host A, a child process is host
 * B, both in this network namespace with their own configuration, SOAP port and host UUID.
 */
public class TwoHostsTest {

	/**
	 * The log line whose count startB watches to tell when B has started.
	 */
	static final String STARTED = "Middleware has been successfully started.";

	static File hostB;
	static Process middlewareB;

	@BeforeClass
	public static void start() throws Exception {
		// adv.interval=1 on both hosts so discovery and availability changes show up within the
		// poll timeouts.
		TestSupport.configure("hostA/middleware.conf", "soap.port=18200", "adv.interval=1");
		Middleware.start();
		hostB = TestSupport.writeConfiguration("hostB/middleware.conf", "soap.port=18210", "adv.interval=1");
		// B's jars from an earlier run would be redeployed when B starts, so they are removed
		// first.
		TestSupport.removeRecursively(new File(hostB.getParentFile(), "repository"));
	}

	@AfterClass
	public static void stop() throws Exception {
		stopB();
		Middleware.stop();
	}

	static void startB() throws Exception {
		// output.log is appended across runs, so startB waits for the count to rise above its
		// earlier value, polling every 200 ms for at most 20 s; it does not fail on timeout.
		int started = TestSupport.countInLog(hostB.getParentFile(), STARTED);
		middlewareB = TestSupport.startJava(hostB.getParentFile(),
			"-Dmiddleware.config=" + hostB, Middleware.class.getName());
		for (int i = 0; i < 100 && TestSupport.countInLog(hostB.getParentFile(), STARTED) == started; i++)
			Thread.sleep(200);
	}

	static void stopB() throws Exception {
		// Lets stop() run when B was never started or was already stopped.
		if (middlewareB == null)
			return;
		OutputStreamWriter in = new OutputStreamWriter(middlewareB.getOutputStream());
		in.write("exit\n");
		in.close();
		middlewareB.waitFor();
		middlewareB = null;
	}

	@Test
	public void findsCallsAndWatchesAServiceOfAnotherHost() throws Exception {
		final BlockingQueue events = new LinkedBlockingQueue();
		// Subscribed before B starts so the first notification cannot be missed; isLocal excludes
		// A's own services.
		Middleware.getServiceDatabase().subscribe(new AServiceQuery() {
			protected boolean matches(ServiceInfo info) {
				return !info.isLocal() && "echo".equals(info.getAttribute("kind"));
			}
		}, new IServiceSubscriber() {
			public void notification(AServiceQuery query, ServiceInfo info) {
				events.add(info);
			}
		});
		startB();
		// The deployer runs in B's directory with B's configuration, so it targets B, not A.
		Process deployer = TestSupport.startJava(hostB.getParentFile(), "-Dmiddleware.config=" + hostB,
			WSDeployer.class.getName(), "deploy", EchoService.class.getName());
		assertEquals(0, deployer.waitFor());

		ServiceInfo echo = (ServiceInfo) events.poll(30, TimeUnit.SECONDS);
		assertNotNull("no notification", echo);
		assertEquals("http://0.0.0.0:18210/services", echo.getUrl());
		assertEquals("hello B", echo.invokeOperation("echo", new Object[] { "hello B" }, null));

		ICallbackReceiver receiver = new ICallbackReceiver() {
			public void callback(String messageID, Object object) {
				events.add(object);
			}

			public void error(String messageID, Exception exception) {
				events.add(exception.getMessage());
			}
		};
		// Callback results go into the same events queue, so each poll must take the answer to the
		// preceding call.
		echo.invokeOperation("echo", new Object[] { "async" }, receiver);
		assertEquals("async", events.poll(30, TimeUnit.SECONDS));
		echo.invokeOperation("fail", new Object[] { "async fault" }, receiver);
		assertEquals("async fault", events.poll(30, TimeUnit.SECONDS));

		// Only from here on do "available" and "unavailable" enter the queue.
		echo.subscribeToAvailabilityUpdates(new IServiceUpdateReceiver() {
			public void serviceAvailable(ServiceInfo i) {
				events.add("available");
			}

			public void serviceUnavailable(ServiceInfo i) {
				events.add("unavailable");
			}
		});
		stopB();
		// Up to 30 s for A to notice that B stopped.
		assertEquals("unavailable", events.poll(30, TimeUnit.SECONDS));
		startB();
		assertEquals("available", events.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void attributesComeOverSoapWhenUdpDoesNotAnswer() throws Exception {
		ServiceDB db = Middleware.getServiceDatabase();
		// a host UUID that the host does not have gets no UDP answer but an error
		ServiceInfo info = new ServiceInfo("http://0.0.0.0:18200/services", "another-host", db);
		// Namespace of a service on host A, but reached through an entry that names another host
		// UUID, so only the SOAP path can supply its ID.
		ServiceInfo service = new ServiceInfo(info, "http://www.vitalab.tuwien.ac.at/rescue/callback/", "another-host", db);
		service.updateUrl("http://0.0.0.0:18200/services");
		assertEquals("CallbackService", service.getAttribute(ServiceInfo.ID));
	}
}
