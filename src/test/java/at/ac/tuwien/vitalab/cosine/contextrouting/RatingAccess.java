package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

/**
 * Reads the ratings that the routing keeps, for tests outside this package.
 */
public class RatingAccess {

	/**
	 * Sits in the routing's package so it can read ContextRoutingService.rating for tests in other
	 * packages.
	 */
	public static int numberOfRatings(ServiceInfo service) {
		return ContextRoutingService.rating.getNumberOfRatings(service);
	}

	public static double rating(ARating type, ServiceInfo service) {
		return ContextRoutingService.rating.getRating(type, service);
	}
}
