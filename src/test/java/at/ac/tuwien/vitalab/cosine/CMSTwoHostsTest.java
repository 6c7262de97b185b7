/*
 * Runs a CMS in this JVM against a TestCMS in a child Java process, each with its own
 * configuration and SOAP port, and checks that a query made here is answered with context stored
 * only on the other host. Setup gives the child its own directory, with a copy of the context
 * model and its own configuration, and starts it. It then starts the local middleware and CMS and
 * polls the child's log until the child reports deployment. Teardown ends the child through its
 * standard input before the local side stops.
 */
package at.ac.tuwien.vitalab.cosine;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;

import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TestCMS, and a CMS that answers with the context stored on another host: this JVM runs a CMS on
 * host A, a child process runs TestCMS on host B.
 */
public class CMSTwoHostsTest {

	static File hostB = new File("cmsB");
	static Process testCMS;
	static CMS cms;

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.useContextModel();
		TestSupport.removeRecursively(hostB);
		new File(hostB, "conf").mkdirs();
		Files.copy(new File("conf/contextmodel.ecs").toPath(), new File(hostB, "conf/contextmodel.ecs").toPath());
		TestSupport.writeConfiguration("cmsB/conf/middleware.conf", "soap.port=18710", "adv.interval=1");
		testCMS = TestSupport.startJava(hostB, TestCMS.class.getName());
		TestSupport.configure("cmsA/middleware.conf", "soap.port=18700", "adv.interval=1");
		Middleware.start();
		cms = new CMS();
		cms.deploy();
		// Polls at most 100 times every 200 ms, about 20 seconds, and carries on without failing
		// if the message never appears.
		for (int i = 0; i < 100 && TestSupport.countInLog(hostB, "CIMS has been successfully deployed.") == 0; i++)
			Thread.sleep(200);
	}

	@AfterClass
	public static void stop() throws Exception {
		OutputStreamWriter in = new OutputStreamWriter(testCMS.getOutputStream());
		in.write("exit\n");
		in.close();
		testCMS.waitFor();
		cms.shutdown();
		Middleware.stop();
	}

	@Test
	public void answersWithContextStoredOnAnotherHost() throws Exception {
		SensorTest.callAt("http://127.0.0.1:18710/services/", CMS.WSNAMESPACE, "storeContextInfo",
			CMSTest.context("Building", "remote", "7"));
		for (int i = 0; i < 100 && TestSupport.countInLog(hostB, "type= Building") == 0; i++)
			Thread.sleep(200);
		String printed = new String(Files.readAllBytes(new File(hostB, "output.log").toPath()));
		assertTrue(printed, printed.contains("New sensor:") && printed.contains("location= http://0.0.0.0:18710/services"));

		String answer = "";
		// The local CMS may not know the remote sensor yet, so getContextInfo is retried every 300
		// ms up to 50 times, with its exceptions swallowed, until the answer is non-empty.
		for (int i = 0; i < 50 && answer.isEmpty(); i++) {
			Thread.sleep(300);
			try {
				answer = CMSTest.names(cms.getContextInfo("/Building"));
			} catch (Exception noSourceYet) {
			}
		}
		assertEquals("remote=7", answer);
	}
}
