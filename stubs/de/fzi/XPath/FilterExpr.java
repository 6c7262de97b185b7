/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.FilterExpr, which no reachable registry serves:
 * a primary expression: a literal in quotes, a number or a function call.
 */
package de.fzi.XPath;

public class FilterExpr extends Expr {

	private final String text;

	public FilterExpr(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
