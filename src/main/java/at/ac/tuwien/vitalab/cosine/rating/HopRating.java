/*
 * Rates a service by its hop count to the host and ignores the context; a null service throws
 * NullPointerException.
 */
package at.ac.tuwien.vitalab.cosine.rating;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

public class HopRating extends ARating {

	public double getRating(ServiceInfo service, ContextData context) throws IllegalArgumentException {
		return service.getHopsToHost();
	}

}
