/*
 * Stand-in for MXQuery's ch.ethz.mxquery.util.tokens.Token, which no reachable registry serves:
 * one piece of XML that an Iterator yields: here a whole document or a whole result item.
 */
package ch.ethz.mxquery.util.tokens;

public class Token {

	public final String xml;

	public Token(String xml) {
		this.xml = xml;
	}
}
