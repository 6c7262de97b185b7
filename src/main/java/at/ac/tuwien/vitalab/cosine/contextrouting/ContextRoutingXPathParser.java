/*
 * Turns an XPath string into a chain of ContextRoutingXPathNode objects by reading tokens from an
 * XPathParser: each "/" or "//" token opens a node, and the step that follows gives its name and
 * predicates. The constructor only prepares the reader; parseXPathStatement must run before
 * getFirstNode and getLastNode return non-null, and it reports failure by returning a PARSER-ERROR
 * text rather than throwing.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import de.fzi.XPath.Expr;
import de.fzi.XPath.NameTest;
import de.fzi.XPath.Parser.Token;
import de.fzi.XPath.Parser.XPathParser;
import de.fzi.XPath.Step;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.Reader;
import java.io.StringReader;

public class ContextRoutingXPathParser {

    private static Logger logger = LoggerFactory.getLogger(ContextRoutingXPathParser.class);

	private Reader stream;

	private XPathParser pathParser;

	private ContextRoutingXPathNode lastNode;

	private ContextRoutingXPathNode firstNode;

	private String XPath;

	public static final String GOOD = "GOOD";

	/**
	 * Wraps any failure to build the XPathParser in an Exception whose message starts with "Could
	 * not create parser".
	 */
	protected ContextRoutingXPathParser(String xpath)throws Exception {

		// create parser

		XPath = xpath;

		stream = new StringReader(xpath);
		try {
			pathParser = new XPathParser(stream);
		} catch (Exception e) {
			throw new Exception("Could not create parser\n" + e.getMessage());
		}

		pathParser.disable_tracing();

		lastNode = null;

	}

	/**
	 * Returns GOOD or an error text; for "/a//b" with both names of type 2, a has relation "/" to
	 * its predecessor and "//" to b, b has "//" to a and "" to next, and lastNode is b.
	 */
	public String parseXPathStatement() {
		String result = GOOD;
		ContextRoutingXPathNode prevNode = null;
		ContextRoutingXPathNode newNode = null;

		Token token = null;
		while (true) {
			try {
				token = pathParser.getNextToken();
			} catch (Throwable e) {
				return ("PARSER-ERROR: When analyzing token of XPath encountered following error: "
						+ e.getMessage());
			}
			// A token of kind 0 ends the loop, and the last node built becomes lastNode.
			if (pathParser.token.kind != 0) {
				String tokenName = token.toString();
				if (tokenName.equals("//") || tokenName.equals("/")) {
					newNode = new ContextRoutingXPathNode();

					if (firstNode == null) {
						firstNode = newNode;
						// relation to next is set in next iteration
					} else {
						// The separator before this node is also the previous node's relation to
						// its next node.
						prevNode.setRealtionToNext(tokenName);
					}

					newNode.setRealtionToPrev(tokenName);
					newNode.setRealtionToNext("");
					newNode.setUpToNext(prevNode);
					if (prevNode != null) {
						prevNode.setDownToNext(newNode);
					}

					newNode.setUnrecognizedAttributes("");

				}
				Step s = null;
				try {
					s = pathParser.Step();
				} catch (Throwable e) {
					return ("PARSER-ERROR: for xpath:'" + XPath + "'\n"
							+ e.getMessage());
				}
				// newNode is null when the path does not begin with "/" or "//".
				if (newNode == null) {
					return "PARSER-ERROR: XPath statement must begin with '/' or '//'";
				}
				predicateParser(s, newNode);

				if (s.getNodeTest() instanceof NameTest) {

					NameTest nameTest = (NameTest) s.getNodeTest();
					// Name test types 0, 1 and 3 stop parsing; the node just created is unlinked,
					// so the chain ends at the previous named node, or is empty without one.
					if (nameTest.getNameTestType() == 0
							|| nameTest.getNameTestType() == 1
							|| nameTest.getNameTestType() == 3) {
						newNode = newNode.getUpToNext();
						if (newNode == null) {
							firstNode = null;
							break;
						}
						newNode.setDownToNext(null);
						break;
					} else if (nameTest.getNameTestType() == 2) {

						if (newNode != null) {
							newNode.setName(s.getNodeTest().toString());
						}
						prevNode = newNode;
					} else if (nameTest.getNameTestType() == -1) {
						return "PARSER-ERROR: XPath statement contains invalid node";
					}
				} else {
					return "PARSER-ERROR: Could not recognize node of XPath! Stopping parsing action...";
				}
			} else {
				break;
			}
		}
		lastNode = newNode;
		return result;
	}

	/**
	 * True when the name parses to name-test type 0, one of the types that stop
	 * parseXPathStatement.
	 */
	public static boolean isAnyNode(String nodeName) {
		NameTest nt = new NameTest(nodeName);
		boolean result = (nt.getNameTestType() == 0);
		return result;
	}

	/**
	 * Copies the step's predicates in order; a step without predicates yields an empty array.
	 */
	private void predicateParser(Step s, ContextRoutingXPathNode newNode) {
		Expr[] attributes = new Expr[s.getPredicatesCount()];
		for (int i = 0; i < s.getPredicatesCount(); i++) {
			attributes[i] = s.getPredicate(i);
		}
		newNode.setAttribute(attributes);
	}

	public static void main(String[] args) {
	}

	public ContextRoutingXPathNode getLastNode() {
		return lastNode;
	}

	public String getXPath() {
		return XPath;
	}

	/**
	 * Changes only the stored text, which notifySubscriber uses to re-run a subscription; the
	 * reader still holds the constructor's string.
	 */
	public void setXPath(String path) {
		XPath = path;
	}

	public ContextRoutingXPathNode getFirstNode() {
		return firstNode;
	}
}
