/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject, which no reachable registry serves:
 * only the members that this project calls.
 */
package org.ksoap2.serialization;

import java.util.Vector;

/**
 * A SOAP structure: a name, a namespace and named properties in order.
 */
public class SoapObject implements KvmSerializable {

	protected String namespace;
	protected String name;
	protected Vector propertyNames = new Vector();
	protected Vector propertyValues = new Vector();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	/**
	 * Returns the value of the first property with this name, or null if there is none.
	 */
	public Object getProperty(String name) {
		// A name with no property gives null in this stub, unlike ksoap2, which throws.
		int index = propertyNames.indexOf(name);
		return index < 0 ? null : propertyValues.get(index);
	}

	public String getPropertyName(int index) {
		return (String) propertyNames.get(index);
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}
}
