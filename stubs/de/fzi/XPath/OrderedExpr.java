/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.OrderedExpr, which no reachable registry serves:
 * operands joined by binary operators, such as a = b or a and b.
 */
package de.fzi.XPath;

public class OrderedExpr extends Expr {

	private final Expr[] exprs;

	/**
	 * @param exprs the operands; each after the first carries the operator in front of it
	 */
	public OrderedExpr(Expr[] exprs) {
		this.exprs = exprs;
	}

	public int getExprsCount() {
		return exprs.length;
	}

	public Expr getExpr(int i) {
		return exprs[i];
	}

	public String toString() {
		StringBuffer result = new StringBuffer(exprs[0].toString());
		for (int i = 1; i < exprs.length; i++) {
			result.append(' ').append(exprs[i].getOperatorAsString()).append(' ').append(exprs[i]);
		}
		return result.toString();
	}
}
