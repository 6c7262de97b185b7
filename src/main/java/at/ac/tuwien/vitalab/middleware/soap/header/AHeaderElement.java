package at.ac.tuwien.vitalab.middleware.soap.header;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for one SOAP header element, identified by its name and namespace; SoapHeaders stores each
 * element under the key built from that pair.
 */
public abstract class AHeaderElement {

	protected String elementName = "";
	protected String elementNamespace = "";

	protected AHeaderElement(String name, String namespace) {
		this.elementName = name;
		this.elementNamespace = namespace;
	}

	protected AHeaderElement(Element[] headers, String name, String namespace)
		throws NoSuchElementException, XmlPullParserException {
		// The name and namespace must be set before load(headers), since the search compares
		// against them.
		this(name, namespace);
		load(headers);
	}

	protected String getKey() {
		return SoapHeaders.getKey(elementName, elementNamespace);
	}

	/**
	 * Loads the element as XML representation.
	 * @param el Element to load from
	 * @throws XmlPullParserException
	 */
	public abstract void load(Element el) throws XmlPullParserException;

	/**
	 * Loads the element which is identified by the name and namespace.
	 * Use this method, if you want to pass in the complete set of SOAP header elements.
	 * @param elements SOAP header elements to search
	 * @throws java.util.NoSuchElementException if no matching element is found
	 * @throws XmlPullParserException
	 */
	public void load(Element[] elements)
		throws NoSuchElementException, XmlPullParserException {

		// A null array is treated like an empty one and ends in NoSuchElementException.
		if(elements != null) {
			for(int i = 0; i < elements.length; i++) {
				Element el = elements[i];
				if(this.elementName.equals(el.getName()) &&
					this.elementNamespace.equals(el.getNamespace())) {

					// Only the first element matching both name and namespace is loaded; later
					// duplicates are ignored.
					load(el);
					return;
				}
			}
		}
		throw new NoSuchElementException("No such header element found.");
	}

	public abstract Element toXML();

	/**
	 * Returns a list of prefix-to-namespace mappings. Default empty mapping.
	 */
	public Hashtable getNamespaceMap() {
		return new Hashtable();
	}

	/**
	 * Creates a new element with the same name and namespace.
	 */
	protected Element createWithSameName(Element src) {
		Element dst = new Element();
		dst.setName(src.getName());
		dst.setNamespace(src.getNamespace());
		return dst;
	}

	/**
	 * Checks if the XML elements have the same name and namespace
	 */
	protected boolean hasSameName(Element a, Element b) {

		// Throws NullPointerException if either element of a has no name or namespace.
		return a.getName().equals(b.getName()) &&
			   a.getNamespace().equals(b.getNamespace());
	}
}
