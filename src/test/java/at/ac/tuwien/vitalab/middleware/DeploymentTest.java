/*
 * Compiles a small service into a jar and drives WSDeployer's main with deploy and undeploy
 * commands against the middleware started in this JVM. It checks that the service is callable
 * after deploying, that its jar is copied under repository/<class name>/, that a second deploy
 * throws and leaves the jar in place, and that undeploying removes both the service entry and its
 * directory. After a new deploy, the middleware is restarted and the service is expected back from
 * repository/ alone. A second test starts the middleware and WSDeployer as child JVMs and checks
 * their exit codes and log output.
 */
package at.ac.tuwien.vitalab.middleware;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The programs, and a service deployed from a jar through the DeploymentService,
 * kept when deployed twice, undeployed with its jars, and back from repository/ after a restart.
 */
public class DeploymentTest {

	static final String NAMESPACE = "urn:test:jar";

	@BeforeClass
	public static void start() throws Exception {
		// Clears jars left by an earlier run, which would otherwise make the first deploy count as
		// a second one.
		TestSupport.removeRecursively(new File("repository"));
		TestSupport.configure("deploy/middleware.conf", "soap.port=18100");
		Middleware.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Middleware.stop();
		TestSupport.removeRecursively(new File("repository"));
	}

	/** Compiles a service class that is not on the classpath into a jar. */
	static File serviceJar() throws Exception {
		// The temporary directory lies in the working directory, so compiled files stay out of the
		// checkout.
		File dir = Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "jar").toFile();
		File source = new File(dir, "JarService.java");
		FileWriter writer = new FileWriter(source);
		writer.write("package jarsvc; public class JarService extends at.ac.tuwien.vitalab.middleware.AWebService {"
			+ " public JarService() { super(\"JarService\", \"" + NAMESPACE + "\"); }"
			+ " public String hello(String name) { return \"Hello, \" + name; }"
			+ " public java.util.Hashtable getAttributes() { return new java.util.Hashtable(); }"
			+ " public java.util.Collection getOperationNames() { return java.util.Arrays.asList(\"hello\"); }"
			+ " public java.util.Hashtable getOperationDescription(String op) { return null; }"
			+ " public String getConfigurationRessourceName() { return null; } }");
		writer.close();
		// Compiled against this test's classpath so that AWebService resolves; a result other than
		// 0 means compilation failed.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", TestSupport.CLASSPATH, "-d", dir.getPath(), source.getPath()));
		File jar = new File(dir, "service.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The entry path has to match the package jarsvc so that the class loads as
		// jarsvc.JarService.
		out.putNextEntry(new JarEntry("jarsvc/JarService.class"));
		out.write(Files.readAllBytes(new File(dir, "jarsvc/JarService.class").toPath()));
		out.close();
		return jar;
	}

	static HashSet deployed() {
		return Middleware.getServiceDatabase().getServices(new AServiceQuery() {
			protected boolean matches(ServiceInfo info) {
				return NAMESPACE.equals(info.getAttribute(ServiceInfo.NAMESPACE));
			}
		});
	}

	static Object hello() throws Exception {
		// Takes the first match, so it throws NoSuchElementException when no service with
		// NAMESPACE is deployed.
		return ((ServiceInfo) deployed().iterator().next()).invokeOperation("hello", new Object[] { "jar" }, null);
	}

	@Test
	public void deploysFromJarUndeploysAndComesBackAfterRestart() throws Exception {
		String jar = serviceJar().getPath();
		WSDeployer.main(new String[] { "deploy", "jarsvc.JarService", jar });
		assertEquals("Hello, jar", hello());
		assertTrue(new File("repository/jarsvc.JarService/service.jar").isFile());
		// Any exception from the second deploy passes; what matters afterwards is that the first
		// deployment's jar is still there.
		try {
			WSDeployer.main(new String[] { "deploy", "jarsvc.JarService", jar });
			fail("deployed twice");
		} catch (Exception alreadyDeployed) {
		}
		assertTrue(new File("repository/jarsvc.JarService/service.jar").isFile());

		// Undeploying works by namespace, not by class name.
		WSDeployer.main(new String[] { "undeploy", NAMESPACE });
		assertTrue(deployed().isEmpty());
		assertFalse(new File("repository/jarsvc.JarService").exists());

		// The service is deployed again before the restart, so that after the restart it can only
		// come back from repository/.
		WSDeployer.main(new String[] { "deploy", "jarsvc.JarService", jar });
		Middleware.stop();
		Middleware.start();
		assertEquals("Hello, jar", hello());
	}

	@Test
	public void programsStartAndStop() throws Exception {
		// A separate configuration and port keep the child JVM clear of this JVM's middleware,
		// which still holds port 18100.
		File conf = TestSupport.writeConfiguration("program/middleware.conf", "soap.port=18110");
		Process middleware = TestSupport.startJava("-Dmiddleware.config=" + conf, Middleware.class.getName());
		OutputStreamWriter in = new OutputStreamWriter(middleware.getOutputStream());
		// EXIT on standard input shuts the child down, and exit code 0 is expected.
		in.write("EXIT\n");
		in.close();
		assertEquals(0, middleware.waitFor());
		// startJava appends to output.log, so the log may hold earlier runs; the check only asks
		// that each message is present.
		String output = new String(Files.readAllBytes(new File("output.log").toPath()));
		assertTrue(output, output.contains("Middleware has been successfully started."));
		assertTrue(output, output.contains("Middleware has been successfully shut down."));

		// "redeploy" is not a command, so the deployer is expected to exit with 1 and print usage
		// text that names undeploy.
		Process deployer = TestSupport.startJava(WSDeployer.class.getName(), "redeploy", "x");
		assertEquals(1, deployer.waitFor());
		output = new String(Files.readAllBytes(new File("output.log").toPath()));
		assertTrue(output, output.contains("undeploy <namespace>"));
	}
}
