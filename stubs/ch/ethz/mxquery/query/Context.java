/*
 * Stand-in for MXQuery's ch.ethz.mxquery.query.Context, which no reachable registry serves:
 * the static context of a query, its namespaces and external functions.
 */
package ch.ethz.mxquery.query;

import ch.ethz.mxquery.functions.Function;
import ch.ethz.mxquery.model.QName;

import java.util.Hashtable;
import java.util.Vector;

public class Context {

	/** Keys are prefixes, "" for the default element namespace, values the namespace URIs. */
	public final Hashtable namespaces = new Hashtable();

	/** Entries are {QName, Function}. */
	public final Vector externalFunctions = new Vector();

	public void addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	/**
	 * Adds a function without parameters, the only arity supported here.
	 */
	public void addExternalFunction(QName name, int arity, boolean deterministic, Function function) {
		externalFunctions.add(new Object[] { name, function });
	}
}
