/*
 * Stand-in for MXQuery's ch.ethz.mxquery.model.QName, which no reachable registry serves:
 * a prefixed name, whose prefix is bound in the query's Context.
 */
package ch.ethz.mxquery.model;

public class QName {

	public final String prefix;
	public final String localPart;

	public QName(String prefix, String localPart) {
		this.prefix = prefix;
		this.localPart = localPart;
	}
}
