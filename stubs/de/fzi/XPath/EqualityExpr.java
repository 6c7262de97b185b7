/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.EqualityExpr, which no reachable registry serves:
 * operands joined by = or !=.
 */
package de.fzi.XPath;

public class EqualityExpr extends OrderedExpr {

	public EqualityExpr(Expr[] exprs) {
		super(exprs);
	}
}
