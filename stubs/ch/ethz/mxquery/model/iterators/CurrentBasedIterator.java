/*
 * Stand-in for MXQuery's ch.ethz.mxquery.model.iterators.CurrentBasedIterator, which no reachable registry serves:
 * an iterator that hands on the tokens of another, current one.
 */
package ch.ethz.mxquery.model.iterators;

import ch.ethz.mxquery.query.Context;

public abstract class CurrentBasedIterator extends Iterator {

	protected Iterator current;

	/** How often next() has been called. */
	protected int called = 0;

	protected CurrentBasedIterator(Context context) {
		this.context = context;
	}
}
