/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.Axis, which no reachable registry serves:
 * the names of the XPath axes, in alphabetical order.
 */
package de.fzi.XPath;

public class Axis {

	private static final String[] NAMES = { "ancestor", "ancestor-or-self", "attribute", "child",
		"descendant", "descendant-or-self", "following", "following-sibling", "namespace", "parent",
		"preceding", "preceding-sibling", "self" };

	public static String getAxisName(int i) {
		return NAMES[i];
	}

	/** The index of the axis with this name, or -1. */
	public static int getAxis(String name) {
		return java.util.Arrays.asList(NAMES).indexOf(name);
	}
}
