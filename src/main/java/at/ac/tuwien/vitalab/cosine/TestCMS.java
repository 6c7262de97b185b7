/*
 * Starts the middleware, deploys a CMS and subscribes a discovery query that prints the URL and ID
 * of each matching sensor as it appears, reappears or disappears. The program runs until "exit" in
 * any letter case is typed or standard input ends. It then removes the query before shutting down
 * the CMS and stopping the middleware.
 */
package at.ac.tuwien.vitalab.cosine;

import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.IServiceSubscriber;
import at.ac.tuwien.vitalab.middleware.discovery.IServiceUpdateReceiver;
import at.ac.tuwien.vitalab.middleware.discovery.MissingServiceAttributeException;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Test driver that runs a CMS and prints discovered sensors.
 */
public class TestCMS {

	/**
	 * Main application entry point.
	 * 
	 * @param args
	 *            Array of command line parameters, not used.
	 */
	public static void main(String[] args) {
		try {
			// initialize and start middleware
			Middleware.start();

			// initialize and deploy service
			CMS cims = new CMS();
			cims.deploy();

			// SensorQuery is a non-static inner class, so it needs an enclosing TestCMS instance;
			// the same object is passed as both query and subscriber.
			SensorQuery query = (new TestCMS()).new SensorQuery();
			Middleware.getServiceDatabase().subscribe(query, query);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					System.in));
			String inputLine = null;
			while ((inputLine = reader.readLine()) != null
					&& !"exit".equals(inputLine.toLowerCase())) {
				// read input until "exit" is entered or input ends
			}

			// unsubscribe service discovery
			Middleware.getServiceDatabase().unsubscribe(query);

			// shutdown service
			cims.shutdown();

			// stop middleware
			Middleware.stop();

			// end VM
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during startup, the wait or shutdown prints its trace and exits with
			// status 1.
			System.exit(1);
		}
	}

	private class SensorQuery extends AServiceQuery implements
			IServiceSubscriber, IServiceUpdateReceiver {

		// matches sensor services that support subscriptions
		public SensorQuery() {
		}

		/**
		 * Both checks must hold: sensorservice must equal "true" exactly, while subscription
		 * ignores case, so "SUPPORTED" passes but "True" for sensorservice fails.
		 */
		protected boolean matches(ServiceInfo info) {
			return "true".equals(info
					.getAttribute("sensorservice"))
					&& "supported"
							.equalsIgnoreCase(info
									.getAttribute("subscription"));
		}

		/**
		 * All three callbacks synchronize on this object, so their printed blocks do not
		 * interleave.
		 */
		public synchronized void notification(AServiceQuery query,
				ServiceInfo info) {
			System.out.println("New sensor:");
			// A missing attribute only skips its own line, so a sensor without a URL still prints
			// its ID.
			try {
				System.out.println("location= " + info.getUrl());
			} catch (MissingServiceAttributeException e1) {
			}
			try {
				System.out.println("type= " + info.getId());
			} catch (MissingServiceAttributeException e) {
			}
			System.out.println();
			// Registers this object for availability callbacks on this sensor.
			info.subscribeToAvailabilityUpdates(this);
		}

		// @see at.ac.tuwien.vitalab.middleware.discovery.IServiceUpdateReceiver#serviceAvailable(at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo)
		public synchronized void serviceAvailable(ServiceInfo info) {
			System.out.println("Reappeared sensor:");
			try {
				System.out.println("location= " + info.getUrl());
			} catch (MissingServiceAttributeException e1) {
			}
			try {
				System.out.println("type= " + info.getId());
			} catch (MissingServiceAttributeException e) {
			}
			System.out.println();
		}

		// @see at.ac.tuwien.vitalab.middleware.discovery.IServiceUpdateReceiver#serviceUnavailable(at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo)
		public synchronized void serviceUnavailable(ServiceInfo info) {
			System.out.println("Disappeared sensor:");
			try {
				System.out.println("location= " + info.getUrl());
			} catch (MissingServiceAttributeException e1) {
			}
			try {
				System.out.println("type= " + info.getId());
			} catch (MissingServiceAttributeException e) {
			}
			System.out.println();
		}
	}
}
