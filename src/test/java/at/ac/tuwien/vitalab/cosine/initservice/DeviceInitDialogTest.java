package at.ac.tuwien.vitalab.cosine.initservice;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.CMS;
import at.ac.tuwien.vitalab.cosine.CMSTest;
import at.ac.tuwien.vitalab.cosine.SensorTest;
import at.ac.tuwien.vitalab.cosine.Utils;
import at.ac.tuwien.vitalab.cosine.webservice.UpdatableSensorWebService;
import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.TestSupport;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;

import org.ini4j.Ini;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dialog that asks for the fields of a context type (Person in the shipped model) when
 * its first context is stored, and for the room it belongs to among those the routing finds.
 */
public class DeviceInitDialogTest {

	static final String PERSON = "Person@" + CMSTest.CD;

	static CMS cms;
	static String roomUUID;

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.useContextModel();
		TestSupport.configure("dialog/middleware.conf", "soap.port=18800");
		Middleware.start();
		cms = CMS.getLocalCIMS();
		cms.storeContextInfo(CMSTest.context("Building", "main", "1"));
		cms.storeContextInfo(CMSTest.context("Room", "lab", "20"));
		// Storing the Room wrote its uuid to profile.ini. It is read here because the profile is
		// deleted next.
		roomUUID = Utils.readIniFiles("conf/profile.ini").get("Room@" + CMSTest.CD).get("uuid");
		// the person's dialog then starts without a profile, as on a new device
		new File("conf/profile.ini").delete();
		restartInitService();
	}

	/** A new init service for the CMS, as after a restart. */
	static void restartInitService() throws Exception {
		// Clears the singleton so getInstance builds a new service. CMS keeps its own reference in
		// contextInit, so that field is pointed at the new instance too.
		Field instance = MobileDeviceInitService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field contextInit = CMS.class.getDeclaredField("contextInit");
		contextInit.setAccessible(true);
		contextInit.set(cms, MobileDeviceInitService.getInstance());
	}

	@AfterClass
	public static void stop() throws Exception {
		CMS.shutdownLocalCIMS(true);
	}

	/** Waits for a dialog window other than the previous one and returns its Thinlet. */
	static MobileDeviceInitUI dialog(MobileDeviceInitUI previous) throws Exception {
		// Polls for up to 100 × 100 ms = 10 s. Skipping previous ignores the dialog just handled,
		// which may still be showing.
		for (int i = 0; i < 100; i++) {
			for (Frame frame : Frame.getFrames())
				if (frame.isShowing() && frame.getComponentCount() > 0 && frame.getComponent(0) instanceof MobileDeviceInitUI
						&& frame.getComponent(0) != previous)
					return (MobileDeviceInitUI) frame.getComponent(0);
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/** Presses the button of the dialog's current page, with the space key. */
	static void press(final MobileDeviceInitUI ui) throws Exception {
		// Runs on the event thread and waits for it to finish. Focus is given first so the typed
		// space reaches the focused buttonset[1].
		EventQueue.invokeAndWait(() -> {
			ui.dispatchEvent(new FocusEvent(ui, FocusEvent.FOCUS_GAINED));
			ui.requestFocus(ui.buttonset[1]);
			ui.dispatchEvent(new KeyEvent(ui, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ' '));
		});
	}

	static Object field(MobileDeviceInitUI ui, String name) {
		// Each entry of the UI map is an array whose second element is the widget.
		return ((Object[]) ui.getUiMap().get(name))[1];
	}

	static String labels(MobileDeviceInitUI ui) {
		String result = "";
		// Collects the labels that share a container with the page's button.
		for (Object item : ui.getItems(ui.getParent(ui.buttonset[1])))
			if ("label".equals(thinlet.Thinlet.getClass(item)))
				result += ui.getString(item, "text") + " ";
		return result.trim();
	}

	/** Stores a person's context; it returns when the dialogs are done. */
	static Thread storePerson() {
		// storeContextInfo blocks until the dialogs are done, so it runs on its own thread while
		// the test drives them. A failure is thrown only on that thread, so the test checks
		// isAlive after join.
		Thread store = new Thread(() -> {
			try {
				cms.storeContextInfo(CMSTest.context("Person", "visitor", "here"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		store.start();
		return store;
	}

	@Test
	public void asksForTheFieldsAndTheRemoteParent() throws Exception {
		Thread store = storePerson();
		MobileDeviceInitUI ui = dialog(null);
		assertEquals("", ui.getValueFromField(field(ui, "text_name")));
		// Index 1 of the role list ends up stored as "staff".
		ui.setInteger(field(ui, "combobox_role"), "selected", 1);
		press(ui); // Next
		press(ui); // Done
		// Done with an empty name keeps the dialog open and lists the missing required field.
		assertTrue(labels(ui), labels(ui).contains("Required: name*"));
		assertTrue(ui.isShowing());
		ui.setString(field(ui, "text_name"), "text", "Alice");
		press(ui); // Prev
		press(ui); // Next
		press(ui); // Done

		MobileDeviceInitUI parentDialog = dialog(ui);
		// The room list is filled asynchronously. The loop waits up to 50 × 200 ms = 10 s.
		for (int i = 0; i < 50 && parentDialog.getItems(field(parentDialog, "combobox_belongsTo")).length == 0; i++)
			Thread.sleep(200);
		Object[] rooms = parentDialog.getItems(field(parentDialog, "combobox_belongsTo"));
		assertEquals(1, rooms.length);
		assertEquals(roomUUID, parentDialog.getString(rooms[0], "name"));
		parentDialog.setInteger(field(parentDialog, "combobox_belongsTo"), "selected", 0);
		press(parentDialog);
		store.join(20000);
		assertFalse(store.isAlive());

		ServiceInfo person = SensorTest.service("http://www.vitalab.tuwien.ac.at/cosine/Person");
		String contextID = person.getAttribute("contextID");
		assertTrue(contextID, contextID.contains("name=\"Alice\"") && contextID.contains("role=\"staff\"")
			&& contextID.contains("belongsTo=\"" + roomUUID + "\""));
		Ini.Section profile = Utils.readIniFiles("conf/profile.ini").get(PERSON);
		assertEquals("Alice", profile.get("name"));
		assertEquals("staff", profile.get("role"));

		// after a restart, the dialog for a new sensor of the type is filled from the profile
		restartInitService();
		// The Person sensor is undeployed so deploySensor goes through the dialogs again.
		Middleware.getDeploymentService().undeploy("http://www.vitalab.tuwien.ac.at/cosine/Person");
		Thread deploy = new Thread(() -> {
			try {
				MobileDeviceInitService.getInstance().deploySensor(
					new UpdatableSensorWebService("Person", CMSTest.CD, true, true, true));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		deploy.start();
		ui = dialog(parentDialog);
		assertEquals("Alice", ui.getValueFromField(field(ui, "text_name")));
		ui.setInteger(field(ui, "combobox_role"), "selected", 0);
		press(ui);
		press(ui);
		parentDialog = dialog(ui);
		// Waits up to 10 s for the stored room to be preselected from the profile.
		for (int i = 0; i < 50 && parentDialog.getSelectedIndex(field(parentDialog, "combobox_belongsTo")) < 0; i++)
			Thread.sleep(200);
		assertEquals(roomUUID, parentDialog.getValueFromField(field(parentDialog, "combobox_belongsTo")));
		press(parentDialog);
		deploy.join(20000);
		assertFalse(deploy.isAlive());
	}
}
