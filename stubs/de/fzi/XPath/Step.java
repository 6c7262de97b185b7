/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.Step, which no reachable registry serves:
 * one location step: its axis, node test and predicates.
 */
package de.fzi.XPath;

public class Step {

	private final int axis;
	private final NameTest nodeTest;
	private final Expr[] predicates;

	/**
	 * @param axis the index of the axis in Axis
	 */
	public Step(int axis, NameTest nodeTest, Expr[] predicates) {
		this.axis = axis;
		this.nodeTest = nodeTest;
		this.predicates = predicates;
	}

	public NameTest getNodeTest() {
		return nodeTest;
	}

	public int getPredicatesCount() {
		return predicates.length;
	}

	public Expr getPredicate(int i) {
		return predicates[i];
	}

	/** The step with its axis written out, such as child::Room[attribute::name = 'x']. */
	public String toString() {
		StringBuffer result = new StringBuffer(Axis.getAxisName(axis)).append("::").append(nodeTest);
		for (int i = 0; i < predicates.length; i++) {
			result.append('[').append(predicates[i]).append(']');
		}
		return result.toString();
	}
}
