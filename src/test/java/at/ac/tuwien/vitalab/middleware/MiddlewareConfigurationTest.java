/*
 * Writes a configuration with out-of-range and unknown values and checks that
 * MiddlewareConfiguration returns corrected values. It also checks that the corrections are
 * written back to the file and that the host UUID is stored in host.uuid beside it.
 */
package at.ac.tuwien.vitalab.middleware;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * Settings from the configuration file, out-of-range values corrected and saved, and the host
 * UUID kept beside the file.
 */
public class MiddlewareConfigurationTest {

	@Test
	public void readsCorrectsAndSavesSettings() throws Exception {
		// 70000 is above the highest TCP port, 65535, so 8080 is expected; interval 0 becomes 5
		// and the unknown transport "pigeon" becomes "jetty", while ttl 12 and the service path
		// are kept as given.
		File conf = TestSupport.configure("config/middleware.conf", "soap.port=70000", "adv.ttl=12",
			"adv.interval=0", "soap.transport=pigeon", "http.servicepath=/soap");
		assertEquals(8080, MiddlewareConfiguration.getSoapPort());
		assertEquals(5, MiddlewareConfiguration.getAdvertisementInterval());
		assertEquals("jetty", MiddlewareConfiguration.getSoapTransportType());
		assertEquals(12, MiddlewareConfiguration.getAdvertisementTTL());
		assertEquals("/soap", MiddlewareConfiguration.getHttpServicePath());
		// adv.port is not set, so the default 1427 is expected.
		assertEquals(1427, MiddlewareConfiguration.getAdvertisementPort());

		Properties saved = new Properties();
		// Reloaded from disk to show that the corrected values replaced the written ones in the
		// file itself.
		saved.load(new FileInputStream(conf));
		assertEquals("8080", saved.getProperty("soap.port"));
		assertEquals("5", saved.getProperty("adv.interval"));
		assertEquals("jetty", saved.getProperty("soap.transport"));
		assertEquals("12", saved.getProperty("adv.ttl"));

		String uuid = MiddlewareConfiguration.getHostUUID();
		// host.uuid is looked up in the configuration file's directory, and its content must equal
		// the returned UUID exactly.
		assertEquals(uuid, new String(Files.readAllBytes(new File(conf.getParentFile(), "host.uuid").toPath())));
	}
}
