/*
 * Stand-in for the FZI XPath parser's de.fzi.XPath.Parser.XPathParser, which no reachable registry
 * serves: the path is parsed by Jaxen, and its steps are handed out one after another, each after
 * the token that leads to it.
 */
package de.fzi.XPath.Parser;

import de.fzi.XPath.AndExpr;
import de.fzi.XPath.Axis;
import de.fzi.XPath.EqualityExpr;
import de.fzi.XPath.Expr;
import de.fzi.XPath.FilterExpr;
import de.fzi.XPath.LocationPath;
import de.fzi.XPath.NameTest;
import de.fzi.XPath.OrderedExpr;
import de.fzi.XPath.RelationalExpr;
import de.fzi.XPath.Step;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;
import java.util.Vector;

import org.jaxen.JaxenHandler;
import org.jaxen.expr.AllNodeStep;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.CommentNodeStep;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.NumberExpr;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.TextNodeStep;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.base.XPathReader;

public class XPathParser {

	/** The current token. */
	public Token token;

	private final Vector tokens = new Vector();
	private final Vector steps = new Vector();
	private int next = 0;

	/**
	 * Parses the whole path.
	 * 
	 * @throws SAXPathException if it is no valid XPath location path
	 */
	public XPathParser(Reader reader) throws IOException, SAXPathException {
		StringWriter xpath = new StringWriter();
		reader.transferTo(xpath);
		JaxenHandler handler = new JaxenHandler();
		XPathReader xpathReader = new XPathReader();
		xpathReader.setXPathHandler(handler);
		xpathReader.parse(xpath.toString());
		if (!(handler.getXPathExpr().getRootExpr() instanceof org.jaxen.expr.LocationPath)) {
			throw new SAXPathException("Not a location path: " + xpath);
		}
		org.jaxen.expr.LocationPath path = (org.jaxen.expr.LocationPath) handler.getXPathExpr().getRootExpr();
		String separator = path.isAbsolute() ? "/" : null;
		for (Object jaxenStep : path.getSteps()) {
			Step step = step((org.jaxen.expr.Step) jaxenStep);
			if (step.toString().equals("descendant-or-self::node()") && separator != null) {
				separator = "//";
				continue;
			}
			tokens.add(separator == null ? new Token(2, step.getNodeTest().toString()) : new Token(1, separator));
			steps.add(step);
			separator = "/";
		}
	}

	/** Tracing is never done here. */
	public void disable_tracing() {
	}

	/**
	 * Moves to the next separator, or to the end.
	 */
	public Token getNextToken() {
		token = next < tokens.size() ? (Token) tokens.get(next++) : new Token(0, "");
		return token;
	}

	/**
	 * Returns the step after the current token.
	 */
	public Step Step() {
		// In this stub Step() reads no tokens. It returns the step already parsed for the token
		// last taken by getNextToken, so two calls give the same step. A JavaCC-generated
		// production, by contrast, consumes the tokens of what it parses.
		return (Step) steps.get(next - 1);
	}

	private static Step step(org.jaxen.expr.Step step) {
		String test;
		if (step instanceof NameStep) {
			NameStep name = (NameStep) step;
			test = (name.getPrefix().length() > 0 ? name.getPrefix() + ":" : "") + name.getLocalName();
		} else if (step instanceof AllNodeStep) {
			test = "node()";
		} else if (step instanceof TextNodeStep) {
			test = "text()";
		} else if (step instanceof CommentNodeStep) {
			test = "comment()";
		} else {
			test = "processing-instruction()";
		}
		List predicates = step.getPredicates();
		Expr[] exprs = new Expr[predicates.size()];
		for (int i = 0; i < exprs.length; i++) {
			exprs[i] = expr(((Predicate) predicates.get(i)).getExpr());
		}
		return new Step(Axis.getAxis(org.jaxen.saxpath.Axis.lookup(step.getAxis())), new NameTest(test), exprs);
	}

	private static Expr expr(org.jaxen.expr.Expr expr) {
		if (expr instanceof BinaryExpr) {
			BinaryExpr binary = (BinaryExpr) expr;
			Expr[] operands = new Expr[] { expr(binary.getLHS()), expr(binary.getRHS()) };
			operands[1].operator = binary.getOperator();
			String operator = binary.getOperator();
			if (operator.equals("and")) {
				return new AndExpr(operands);
			} else if (operator.equals("=") || operator.equals("!=")) {
				return new EqualityExpr(operands);
			} else if (operator.matches("[<>]=?")) {
				return new RelationalExpr(operands);
			}
			return new OrderedExpr(operands);
		} else if (expr instanceof org.jaxen.expr.LocationPath) {
			org.jaxen.expr.LocationPath path = (org.jaxen.expr.LocationPath) expr;
			Step[] steps = new Step[path.getSteps().size()];
			for (int i = 0; i < steps.length; i++) {
				steps[i] = step((org.jaxen.expr.Step) path.getSteps().get(i));
			}
			return new LocationPath(steps, path.isAbsolute());
		} else if (expr instanceof LiteralExpr) {
			return new FilterExpr("'" + ((LiteralExpr) expr).getLiteral() + "'");
		} else if (expr instanceof NumberExpr) {
			double number = ((NumberExpr) expr).getNumber().doubleValue();
			return new FilterExpr(number == Math.rint(number) ? "" + (long) number : "" + number);
		} else if (expr instanceof FunctionCallExpr) {
			FunctionCallExpr call = (FunctionCallExpr) expr;
			String arguments = "";
			for (Object parameter : call.getParameters()) {
				arguments += (arguments.length() > 0 ? ", " : "") + expr((org.jaxen.expr.Expr) parameter);
			}
			return new FilterExpr(call.getFunctionName() + "(" + arguments + ")");
		}
		return new FilterExpr(expr.getText());
	}
}
