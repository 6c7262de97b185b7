/*
 * Stand-in for MXQuery's ch.ethz.mxquery.query.impl.CompilerImpl, which no reachable registry
 * serves: compiles a query with Saxon-HE, in the namespaces of its Context and with its external
 * functions, each returning the document that its Function's iterator yields.
 */
package ch.ethz.mxquery.query.impl;

import ch.ethz.mxquery.exceptions.MXQueryException;
import ch.ethz.mxquery.functions.Function;
import ch.ethz.mxquery.query.Context;
import ch.ethz.mxquery.query.PreparedStatement;
import ch.ethz.mxquery.util.IteratorPrinter;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmValue;

public class CompilerImpl {

	public PreparedStatement compile(final Context context, String query) throws MXQueryException {
		final Processor processor = new Processor(false);
		for (Iterator iter = context.externalFunctions.iterator(); iter.hasNext();) {
			Object[] entry = (Object[]) iter.next();
			ch.ethz.mxquery.model.QName name = (ch.ethz.mxquery.model.QName) entry[0];
			final QName saxonName = new QName((String) context.namespaces.get(name.prefix), name.localPart);
			final Function function = (Function) entry[1];
			processor.registerExtensionFunction(new ExtensionFunction() {
				public QName getName() {
					return saxonName;
				}

				public SequenceType getResultType() {
					return SequenceType.makeSequenceType(ItemType.DOCUMENT_NODE, OccurrenceIndicator.ONE);
				}

				public SequenceType[] getArgumentTypes() {
					// Every external function is declared with no parameters, whatever arity was
					// passed to Context, so a query that calls one with arguments fails to compile
					// in this stub.
					return new SequenceType[0];
				}

				public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
					try {
						String document = IteratorPrinter.eventsToXML(
							function.iterator.copy(context, null)).toString();
						return processor.newDocumentBuilder().build(new StreamSource(new StringReader(document)));
					} catch (MXQueryException e) {
						throw new SaxonApiException(e);
					}
				}
			});
		}
		XQueryCompiler compiler = processor.newXQueryCompiler();
		for (Iterator iter = context.namespaces.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			compiler.declareNamespace((String) entry.getKey(), (String) entry.getValue());
		}
		try {
			return new PreparedStatement(processor, compiler.compile(query));
		} catch (SaxonApiException e) {
			throw new MXQueryException(e.getMessage(), e);
		}
	}
}
