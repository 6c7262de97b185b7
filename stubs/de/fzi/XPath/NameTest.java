/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.NameTest, which no reachable registry serves:
 * the node test of a step, by its text.
 */
package de.fzi.XPath;

public class NameTest {

	private static final String NAME = "[A-Za-z_][-.\\w]*";

	private final String name;

	public NameTest(String name) {
		this.name = name;
	}

	/**
	 * @return 0 for *, 1 for prefix:*, 2 for a name, 3 for a node type test such as node(), -1
	 *         for anything else
	 */
	public int getNameTestType() {
		if (name.equals("*")) {
			return 0;
		} else if (name.matches(NAME + ":\\*")) {
			return 1;
		} else if (name.matches("(node|text|comment|processing-instruction)\\(\\)")) {
			return 3;
		} else if (name.matches("(" + NAME + ":)?" + NAME)) {
			return 2;
		}
		return -1;
	}

	public String toString() {
		return name;
	}
}
