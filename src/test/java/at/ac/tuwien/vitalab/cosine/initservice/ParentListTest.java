/*
 * Writes a context model in which the types Tent and Truck each list two parents, Area and Site,
 * then starts the middleware and deploys sensors for Tent, Truck and Site, in that order. Area is
 * never deployed, so both children are deployed before any parent of theirs exists. The test then
 * reads the written profile and expects the belongsTo of Tent and of Truck to equal the uuid
 * generated for Site.
 */
package at.ac.tuwien.vitalab.cosine.initservice;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.CMSTest;
import at.ac.tuwien.vitalab.cosine.Utils;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;

import java.io.File;
import java.io.FileWriter;

import org.ini4j.Ini;
import org.junit.Test;

/**
 * A context model whose types list two parents, comma-separated: every sensor that waits for a
 * parent is deployed below it once the parent's sensor is.
 */
public class ParentListTest {

	/**
	 * Shared with CMSTest so that the section names written here, such as "Site@" + CD, match
	 * those the deployed sensors look up.
	 */
	static final String CD = CMSTest.CD;

	@Test
	public void waitingSensorsAreDeployedBelowTheirParent() throws Exception {
		new File("conf").mkdirs();
		// A profile left by an earlier test could already hold matching uuid and belongsTo values,
		// so it is removed before deploying.
		new File("conf/profile.ini").delete();
		FileWriter model = new FileWriter("conf/contextmodel.ecs");
		for (String type : new String[] { "Site", "Area" })
			model.write("[" + type + "@" + CD + "]\nparents =\nfield.uuid = autoGen(UUID)\n");
		// Each child section lists its parents comma-separated, "Area@CD, Site@CD", and takes
		// belongsTo from localParent.
		for (String type : new String[] { "Tent", "Truck" })
			model.write("[" + type + "@" + CD + "]\nparents = Area@" + CD + ", Site@" + CD
				+ "\nfield.uuid = autoGen(UUID)\nfield.belongsTo = localParent\n");
		model.close();
		TestSupport.configure("parents/middleware.conf", "soap.port=18900");
		Middleware.start();
		try {
			// Both children are deployed before Site, so they have to wait for their parent.
			for (String type : new String[] { "Tent", "Truck", "Site" })
				MobileDeviceInitService.getInstance().deploySensor(new UpdatableSensorWebService(type, CD, true, true, true));
			Ini profile = Utils.readIniFiles("conf/profile.ini");
			String site = profile.get("Site@" + CD).get("uuid");
			assertEquals(site, profile.get("Tent@" + CD).get("belongsTo"));
			assertEquals(site, profile.get("Truck@" + CD).get("belongsTo"));
		} finally {
			// Stopped in finally so that a failed assertion still frees port 18900 for later
			// tests.
			Middleware.stop();
		}
	}
}
