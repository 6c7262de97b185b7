/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.RelationalExpr, which no reachable registry serves:
 * operands joined by <, >, <= or >=
 */
package de.fzi.XPath;

public class RelationalExpr extends OrderedExpr {

	public RelationalExpr(Expr[] exprs) {
		super(exprs);
	}
}
