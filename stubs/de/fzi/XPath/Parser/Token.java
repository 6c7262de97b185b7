/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.Parser.Token, which no reachable registry
 * serves: a token of the path, "/" or "//" between steps, or the end (kind 0).
 */
package de.fzi.XPath.Parser;

public class Token {

	/** 0 at the end of the path, 1 for a separator, 2 for a step without one. */
	public final int kind;

	private final String image;

	public Token(int kind, String image) {
		this.kind = kind;
		this.image = image;
	}

	public String toString() {
		return image;
	}
}
