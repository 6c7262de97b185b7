/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.LocationPath, which no reachable registry serves:
 * a path of location steps inside a predicate.
 */
package de.fzi.XPath;

public class LocationPath extends Expr {

	private final Step[] steps;
	private final boolean absolute;

	public LocationPath(Step[] steps, boolean absolute) {
		this.steps = steps;
		this.absolute = absolute;
	}

	public int getStepsCount() {
		return steps.length;
	}

	public Step getStep(int i) {
		return steps[i];
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < steps.length; i++) {
			if (i > 0 || absolute) {
				result.append('/');
			}
			result.append(steps[i]);
		}
		return result.toString();
	}
}
