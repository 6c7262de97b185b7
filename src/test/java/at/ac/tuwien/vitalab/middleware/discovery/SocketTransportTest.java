package at.ac.tuwien.vitalab.middleware.discovery;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.middleware.EchoService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The same calls as over HTTP, with soap.transport=socket.
 */
public class SocketTransportTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.configure("socket/middleware.conf", "soap.port=18090", "soap.transport=socket");
		Middleware.start();
		// A new EchoService, not ServiceInvocationTest's shared instance.
		Middleware.deployService(new EchoService());
	}

	@AfterClass
	public static void stop() throws Exception {
		Middleware.stop();
	}

	@Test
	public void callsOverTheSocketTransport() throws Exception {
		// Checked first, so a fallback to another transport fails here rather than passing the
		// calls below.
		assertTrue(ServiceContainer.getLocalServiceContainer().getServiceURL().startsWith("socket://"));
		ServiceInfo service = ServiceInvocationTest.overNetwork(EchoService.NAMESPACE);
		assertEquals(ServiceInvocationTest.sample(), service.invokeOperation("echo",
			new Object[] { ServiceInvocationTest.sample() }, null));
		ServiceInvocationTest.assertFault("boom", service, "fail", "boom");
	}
}
