/*
 * Stand-in for MXQuery's ch.ethz.mxquery.functions.Function, which no reachable registry serves:
 * an external function of a query, whose result is the document that its iterator yields.
 */
package ch.ethz.mxquery.functions;

import ch.ethz.mxquery.model.iterators.Iterator;

public class Function {

	public final Iterator iterator;

	public Function(Iterator iterator) {
		this.iterator = iterator;
	}
}
