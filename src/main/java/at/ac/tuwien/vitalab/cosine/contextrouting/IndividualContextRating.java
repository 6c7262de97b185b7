package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.util.Hashtable;
import java.util.Iterator;

/** Keeps the ratings of each service, one value per rating type.
 * Services without any rating are rated above every stored value.
 */
public class IndividualContextRating extends IContextRating {
    /**
     * Maps each service to its own table of rating type to Double value; the table is static, so
     * every instance shares the same ratings.
     */
    private static Hashtable ratingTable = new Hashtable(5);
    
    /*
     * returned for services that have not been rated yet; kept above
     * every prepared rating value
     */
    private static double bestRating = 0.0d;
    
    /** returns the rating of the given type, or the best rating if the
     *  service has not been rated yet for this type
     */
    public double getRating(ARating type, ServiceInfo info) {
    	double result = 0.0d;
    	
    	Hashtable type_value = (Hashtable) ratingTable.get(info);
    	
    	if(type_value == null || type_value.get(type) == null) return bestRating;
    	
    	result = ((Double) type_value.get(type)).doubleValue();
    	
        return result;
    }
    
    /** returns the sum of all ratings of the service, or the best rating if
     *  the service has not been rated yet
     */
    public double getRating(ServiceInfo info) {
        double result = 0.0d;
    	
    	Hashtable type_value = (Hashtable) ratingTable.get(info);
    	
    	if(type_value == null) return bestRating;
    	
        // Sums the stored values of all rating types, each already scaled and weighted by
        // prepareValue.
        Iterator it = type_value.values().iterator();
        while(it.hasNext())
        	result += ((Double) it.next()).doubleValue();
        return result;
    }
    
    public void setRating(ARating type, ServiceInfo serviceInfo, double value) {
    	Hashtable type_value = (Hashtable) ratingTable.get(serviceInfo);
    	
    	// The first rating of a service creates its table, which the put further down stores in
    	// the shared table.
    	if(type_value == null) type_value = new Hashtable(3);
    	
		value = prepareValue(type, value);
		type_value.put(type, new Double(value));
		//update the global hashtable
		ratingTable.put(serviceInfo, type_value);
    }
    
    /** scales the value into the range of the rating type and applies its weight
     * @param type
     * @param value
     */
    private double prepareValue(ARating type, double value) {
    	double result;
    	double max = type.getMaxRating();
    	double min = type.getMinRating();
    	double weight = type.getWeightRating();
    	
    	// A weight of zero counts as 1, so an unweighted type keeps its scaled value instead of
    	// collapsing to 0.
    	weight = (weight == 0.0d) ? 1.0d : weight;
    	
    	// An empty range (no limits set) is used unscaled; otherwise the value is mapped so that
    	// min gives 0 and max gives 1. For example, min 2, max 10, value 6 and weight 2 give 0.5 *
    	// 2 = 1.0.
    	if(max-min == 0.0d) result = value*weight;
	    else result = ((value - min)/(max-min))*weight;
    	
    	//assure the increasing of bestRating
    	if(bestRating < result) bestRating = result + 1.0d;
    	// bestRating is raised to one above any result that exceeds it, so an unrated service is
    	// preferred over every stored value.
    	return result;
    }
    
    public int getNumberOfRatings(ServiceInfo info) {
    	int result = 0;
    	
    	Hashtable type_value = (Hashtable) ratingTable.get(info);
    	
    	// A service with no ratings gives 0, and otherwise the number of rating types it holds.
    	if(type_value == null) return result;
    	else return type_value.size();
    }
}
