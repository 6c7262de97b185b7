/*
 * Stand-in for MXQuery's ch.ethz.mxquery.util.IteratorPrinter, which no reachable registry serves:
 * writes the result items of a query one after another.
 */
package ch.ethz.mxquery.util;

import ch.ethz.mxquery.exceptions.MXQueryException;
import ch.ethz.mxquery.model.iterators.Iterator;
import ch.ethz.mxquery.util.tokens.Token;

public class IteratorPrinter {

	/**
	 * Returns the XML of every token, with no text between them.
	 */
	public static StringBuffer eventsToXML(Iterator iterator) throws MXQueryException {
		StringBuffer result = new StringBuffer();
		for (Token token = iterator.next(); token != null; token = iterator.next()) {
			result.append(token.xml);
		}
		return result;
	}
}
