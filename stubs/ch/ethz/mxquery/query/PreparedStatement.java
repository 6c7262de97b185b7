/*
 * Stand-in for MXQuery's ch.ethz.mxquery.query.PreparedStatement, which no reachable registry serves:
 * a compiled query, evaluated by Saxon-HE.
 */
package ch.ethz.mxquery.query;

import ch.ethz.mxquery.exceptions.MXQueryException;
import ch.ethz.mxquery.model.iterators.Iterator;
import ch.ethz.mxquery.util.tokens.Token;

import java.util.Vector;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

public class PreparedStatement {

	private final Processor processor;
	private final XQueryExecutable executable;

	public PreparedStatement(Processor processor, XQueryExecutable executable) {
		this.processor = processor;
		this.executable = executable;
	}

	/**
	 * Evaluates the query; the result yields every item serialized as XML, one token each.
	 */
	public Iterator evaluate() throws MXQueryException {
		final Vector items = new Vector();
		try {
			for (XdmItem item : executable.load().evaluate()) {
				Serializer serializer = processor.newSerializer();
				serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
				serializer.setOutputProperty(Serializer.Property.INDENT, "no");
				// Each result item becomes a single token holding its whole serialized XML, or its
				// string value for an atomic item, whereas MXQuery's iterators yield one token per
				// event.
				items.add(item instanceof XdmNode
					? serializer.serializeNodeToString((XdmNode) item) : item.getStringValue());
			}
		} catch (SaxonApiException e) {
			throw new MXQueryException(e.getMessage(), e);
		}
		return new Iterator() {
			private int index = 0;

			public Token next() {
				return index < items.size() ? new Token((String) items.get(index++)) : null;
			}
		};
	}
}
