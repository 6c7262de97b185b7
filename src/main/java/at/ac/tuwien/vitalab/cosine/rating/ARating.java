package at.ac.tuwien.vitalab.cosine.rating;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import java.util.HashSet;

public abstract class ARating {
	private double max;
	private double min;
	private double weight;
	
	private static HashSet modules = new HashSet(); 
	
	/**
	 * Every instance adds itself to one static set shared by all subclasses and is never removed,
	 * so each constructed rating stays registered.
	 */
	public ARating() {
		modules.add(this);
	}
	
	/**
	 * Returns the live set itself, so changes made by callers show up in numberOfRatings.
	 */
	public static HashSet getRatingModules() {
		return modules;
	}
	
	public static int numberOfRatings() {
		return modules.size();
	}
	
	/**
	 * Returns the current rating of the given entity (that is either a sensor service
	 * or the context for which the service is to be rated).
	 * @param service    The service to be rated. 
	 * @param context    The context to be rated. 
	 * @return           The rating.
	 * @throws IllegalArgumentException    If the given arguments cannot be rated.
	 */
	public abstract double getRating(ServiceInfo service, ContextData context) throws IllegalArgumentException;
	
	public double getMaxRating() { return max; }
	public double getMinRating() { return min; }
	public void setMaxRating(double val) { max = val; }
	public void setMinRating(double val) { min = val; }
	public double getWeightRating() { return weight; }
	public void setWeightRating(double val) { weight = val; }
	
}
