/*
 * Stand-in for MXQuery's ch.ethz.mxquery.model.iterators.XMLIterator, which no reachable registry serves:
 * yields the XML document that it reads as one token.
 */
package ch.ethz.mxquery.model.iterators;

import ch.ethz.mxquery.exceptions.MXQueryException;
import ch.ethz.mxquery.query.Context;
import ch.ethz.mxquery.util.tokens.Token;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

public class XMLIterator extends Iterator {

	private Reader reader;

	/**
	 * @param isDocument whether the input is a whole document, as it always is here
	 */
	public XMLIterator(Context context, Reader reader, boolean isDocument) {
		this.context = context;
		this.reader = reader;
	}

	public Token next() throws MXQueryException {
		if (reader == null) {
			return null;
		}
		try {
			StringWriter document = new StringWriter();
			reader.transferTo(document);
			return new Token(document.toString());
		} catch (IOException e) {
			throw new MXQueryException("Cannot read the document: " + e.getMessage(), e);
		} finally {
			reader = null;
		}
	}
}
