/*
 * Keeps the latest context pushed through updateContext and answers queries against it, handing
 * non-trivial queries to XQuery.returnMatches.
 */
package at.ac.tuwien.vitalab.cosine.processing.storage;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.interfaces.IContextHandler;
import at.ac.tuwien.vitalab.cosine.interfaces.IQueryProviderWS;
import at.ac.tuwien.vitalab.cosine.query.XQuery;

import java.util.Vector;

public class QueryHandler implements IQueryProviderWS, IContextHandler {

	private ContextData contextData = null;
	
	public QueryHandler() {
	}
	
	public Vector getContextInfo(String query) throws Exception {
		Vector result = new Vector();
		if (contextData != null) {
			// A null, empty or single-space query returns the whole stored context; before the
			// first update every query returns an empty Vector.
			if (query == null || query.length() == 0 || query.equals(" ")) {
				result.add(contextData);
			} else {
				result.addAll(XQuery.returnMatches(contextData, query));
			}
		}
		return result;
	}
	
	public void updateContext(ContextData context) {
		contextData = context;
	}	
	
}
