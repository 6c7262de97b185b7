/*
 * Stand-in for MXQuery's ch.ethz.mxquery.model.iterators.Iterator, which no reachable registry serves:
 * yields Tokens one after another, and null at the end.
 */
package ch.ethz.mxquery.model.iterators;

import ch.ethz.mxquery.exceptions.MXQueryException;
import ch.ethz.mxquery.query.Context;
import ch.ethz.mxquery.util.tokens.Token;

public abstract class Iterator {

	protected Context context;
	protected Iterator[] subIters;

	public abstract Token next() throws MXQueryException;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setSubIters(Iterator[] subIters) {
		this.subIters = subIters;
	}

	/**
	 * Returns a new iterator that yields the same tokens from the start, where a subclass can.
	 */
	public Iterator copy(Context context, Iterator[] subIters) throws MXQueryException {
		throw new MXQueryException(getClass().getName() + " cannot be copied.", null);
	}
}
