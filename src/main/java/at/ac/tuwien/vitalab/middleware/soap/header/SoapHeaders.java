package at.ac.tuwien.vitalab.middleware.soap.header;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Holds at most one header element per name and namespace pair.
 */
public class SoapHeaders {

	public static final String WSA_NAMESPACE =
		"http://schemas.xmlsoap.org/ws/2004/08/addressing";

	public static final String MWA_NAMESPACE =
		"http://www.vitalab.tuwien.ac.at/RESCUE/addressing";

	private Hashtable headerElements = new Hashtable();

	public SoapHeaders() {
		// Every header set starts with a fresh message ID; adding another MessageIDHeader replaces
		// it.
		addHeader(new MessageIDHeader());
	}

	/**
	 * Merges the prefix-to-namespace mappings of all header elements,
	 * appending a counter to a prefix already bound to another namespace.
	 */
	public Hashtable getNamespaceMap() {
		Hashtable result = new Hashtable();
		for(Iterator headerIter = headerElements.values().iterator();headerIter.hasNext();) {
			AHeaderElement header = (AHeaderElement)headerIter.next();
			Hashtable nsTable = header.getNamespaceMap();
			for(Iterator prefixIter = nsTable.keySet().iterator();prefixIter.hasNext();) {
				String prefix = prefixIter.next().toString();
				String namespace = nsTable.get(prefix).toString();
				String tmpPrefix = prefix;
				// Find a free prefix: a prefix bound to the same namespace is reused, otherwise a
				// counter is appended, so a second "wsa" becomes "wsa0", then "wsa1".
				for(int i = 0;
					result.containsKey(tmpPrefix) &&
						!result.get(tmpPrefix).equals(namespace);
					tmpPrefix = prefix+(i++));
				result.put(tmpPrefix, namespace);
			}
		}
		return result;
	}

	/**
	 * Adds, or replaces, the soapHeaderElement to the SOAP header.
	 * @param header SOAP header element to add.
	 */
	public void addHeader(AHeaderElement header) {
		// Same key as an existing element replaces it, so a header type cannot appear twice.
		this.headerElements.put(header.getKey(), header);
	}

	/**
	 * Copies all SOAP header elements of the provided set.
	 * @param headers SOAP header elements to copy.
	 */
	public void addHeaders(SoapHeaders headers) {
		if(headers != null)
			this.addHeaders(headers.headerElements.values());
	}

	/**
	 * Copies all SOAP header elements of the provided set.
	 * @param headers SOAP header elements to copy.
	 */
	public void addHeaders(Collection headers) {
		if(headers == null) return;

		for(Iterator headerIter = headers.iterator();headerIter.hasNext();) {
			AHeaderElement header = (AHeaderElement)headerIter.next();
			this.addHeader(header);
		}
	}

	public Vector getHeaders() {
		// A new Vector, so changes to it do not alter this set, but the elements inside are
		// shared.
		return new Vector(this.headerElements.values());
	}

	public AHeaderElement getHeader(AHeaderElement header) {
		return (AHeaderElement)this.headerElements.get(header.getKey());
	}

	public AHeaderElement getHeader(String name, String namespace) {
		return (AHeaderElement)this.headerElements.get(
			SoapHeaders.getKey(name, namespace));
	}

	/**
	 * Removes the header element, which matches the key.
	 * @param header Header element key
	 * @return the removed element
	 */
	public AHeaderElement deleteHeader(AHeaderElement header) {
		return (AHeaderElement)this.headerElements.remove(header.getKey());
	}

	/**
	 * Removes the header element, which matches the name and namespace.
	 * @param name Header element name
	 * @param namespace Header element namespace
	 * @return the removed element
	 */
	public AHeaderElement deleteHeader(String name, String namespace) {
		return (AHeaderElement)this.headerElements.remove(
			SoapHeaders.getKey(name, namespace));
	}

	protected static String getKey(Element e) {
		return getKey(e.getName(), e.getNamespace());
	}

	protected static String getKey(String name, String ns) {
		// For example name "MessageID" and a null namespace give "MessageID:", the same key as an
		// empty namespace.
		return new StringBuffer()
			.append(name).append(":")
			.append(ns == null ? "" : ns)
			.toString();
	}

	/**
	 * Converts the header elements to their XML representation
	 */
	public Collection toXMLElements() {
		Vector result = new Vector();
		// Output order follows the Hashtable and is not the order in which headers were added.
		for(Iterator headerIter = this.headerElements.values().iterator();headerIter.hasNext();) {
			result.add(((AHeaderElement)headerIter.next()).toXML());
		}
		return result;

	}
}
