package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.cosine.rating.ARating;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

/**
 * GT-CoSINE
 * rating for context routing
 */         
public abstract class IContextRating {
    /**
     * Always null here.
     */
    public static final ARating RATING_TYPE = null;
    
    /**
     * @return statistic result for given couping node
     */
    public abstract double getRating(ServiceInfo couplingNode);
    /**
     * @return rating value for given couping node
     */
    public abstract double getRating(ARating ratingType, ServiceInfo couplingNode);
    /**
     * @param ratingType rating type
     * @param couplingNode couping node
     * @param rating rating value
     */
    public abstract void setRating(ARating ratingType, ServiceInfo couplingNode, double rating);
    
    /**
     * @param couplingNode couping node
     * @return number of stored ratings for this coupling node
     */
    public abstract int getNumberOfRatings(ServiceInfo couplingNode);
    
    
}
