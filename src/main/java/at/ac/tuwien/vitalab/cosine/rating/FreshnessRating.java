/*
 * Rates a service by the running average delay between a context's capture and sending timestamps,
 * keeping a sum and count pair for each service across calls.
 */
package at.ac.tuwien.vitalab.cosine.rating;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.util.HashMap;

public class FreshnessRating extends ARating {

	private HashMap uptodatenessMap = new HashMap();
	
	public double getRating(ServiceInfo service, ContextData context) throws IllegalArgumentException {	
		if (context == null || service == null) {
			throw new IllegalArgumentException("Service and/or context are null.");
		}
		long cTs = context.getContextTimestamp();
		long sTs = context.getSendingTimestamp();
		if (cTs == -1 || sTs == -1) {
			throw new IllegalArgumentException("No timestamp.");
		}
		long tsDiff = sTs - cTs;
		long[] values = (long[])uptodatenessMap.get(service);
		if (values == null) {
			values = new long[] { 0, 0 };
			uptodatenessMap.put(service, values);
		}
		long sum = values[0];
		long num = values[1];
		num += 1;
		sum += tsDiff;
		values[0] = sum;
		values[1] = num;
		
		// Integer division truncates: delays of 100 and 51 give a sum of 151 and a count of 2, so
		// the rating is 75.
		return sum/num;
	}

}
