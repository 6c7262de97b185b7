/*
 * Presents one ContextData document to the MXQuery engine as a stream of XML tokens. The text form
 * is captured once in the constructor, so later changes to the ContextData are not seen. The token
 * parser is built lazily on the first next call, and copies share the captured text.
 */
package at.ac.tuwien.vitalab.cosine.query;

import at.ac.tuwien.vitalab.cosine.ContextData;

import ch.ethz.mxquery.exceptions.MXQueryException;
import ch.ethz.mxquery.model.iterators.CurrentBasedIterator;
import ch.ethz.mxquery.model.iterators.Iterator;
import ch.ethz.mxquery.model.iterators.XMLIterator;
import ch.ethz.mxquery.query.Context;
import ch.ethz.mxquery.util.tokens.Token;

import java.io.Reader;
import java.io.StringReader;

public class ContextDoc extends CurrentBasedIterator {

	String contextString = null;
	
	public ContextDoc(ContextData context) {
		 super(null);
		 contextString = context.toString();
	}
	
	private ContextDoc() {
		 super(null);
	}

	public Token next() throws MXQueryException {
		  // Only the first call builds the parser from the captured text; later calls keep
		  // draining it.
		  if (called == 0) {
			  init();
			  called++;
		  }
		  return current.next();
	}
		 
	protected void init() throws MXQueryException {
		  Reader reader = new StringReader(contextString);
		  current = new XMLIterator(context, reader, true);
	}
	
	public Iterator copy (Context context, Iterator[] subIters) throws MXQueryException {
		Iterator copy = new ContextDoc();
		((ContextDoc)copy).contextString = contextString;
		copy.setContext(context);
		copy.setSubIters(subIters);
		return copy;
	}	
}
