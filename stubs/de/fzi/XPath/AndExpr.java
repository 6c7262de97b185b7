/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.AndExpr, which no reachable registry serves:
 * operands joined by and.
 */
package de.fzi.XPath;

public class AndExpr extends OrderedExpr {

	public AndExpr(Expr[] exprs) {
		super(exprs);
	}
}
