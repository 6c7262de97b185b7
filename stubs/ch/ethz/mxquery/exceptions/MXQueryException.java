/*
 * Stand-in for MXQuery's ch.ethz.mxquery.exceptions.MXQueryException, which no reachable registry serves:
 * an error while compiling or evaluating a query.
 */
package ch.ethz.mxquery.exceptions;

public class MXQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public MXQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
