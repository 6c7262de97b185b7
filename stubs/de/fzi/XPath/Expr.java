/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.Expr, which no reachable registry serves:
 * an expression of a predicate, written back as XPath with axis names.
 */
package de.fzi.XPath;

public abstract class Expr {

	/** The operator in front of this operand in its enclosing expression, or "". */
	public String operator = "";

	public String getOperatorAsString() {
		return operator;
	}

	public abstract String toString();
}
