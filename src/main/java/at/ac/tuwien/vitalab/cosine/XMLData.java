package at.ac.tuwien.vitalab.cosine;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An XML element with its attributes and children, compared and hashed by its content.
 */
public class XMLData extends Element implements Cloneable {

	/**
	 * Creates an empty element.
	 * 
	 * @param name
	 *            Name of the element.
	 * @param namespace
	 *            Namespace of the element.
	 */
	public XMLData(String name, String namespace) {
		setName(name);
		setNamespace(namespace);
	}

	/**
	 * Creates the element that is the root of an XML document.
	 * 
	 * @param xmlString
	 *            XML document, as toString() writes it.
	 * @throws XmlPullParserException
	 *             if the XML document is not valid.
	 * @throws IOException
	 *             if the XML document cannot be read.
	 */
	public XMLData(String xmlString) throws XmlPullParserException, IOException {
		XmlPullParser parser = new KXmlParser();
		// With namespace processing on, getName gives the local name and getNamespace the URI.
		// compare checks both.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xmlString));
		// Moves past the declaration and whitespace to the root's start tag. It throws if the
		// first event is not a tag.
		parser.nextTag();
		setName(parser.getName());
		setNamespace(parser.getNamespace());
		// Reads the root's attributes and children from the parser, which stands at the root's
		// start tag.
		parse(parser);
	}

	/**
	 * Returns the element as an XML document without declaration.
	 */
	public String toString() {
		StringWriter out = new StringWriter();
		KXmlSerializer serializer = new KXmlSerializer();
		try {
			serializer.setOutput(out);
			write(serializer);
			serializer.flush();
		} catch (IOException e) {
			// a StringWriter does not fail
			throw new IllegalStateException(e.getMessage());
		}
		return out.toString();
	}

	/**
	 * Returns the value of the first attribute with this local name, in any namespace, or null.
	 */
	public String getAttributeByName(String name) {
		return getAttributeValue(null, name);
	}

	/**
	 * Returns the attributes by their local names.
	 */
	public Hashtable<String, String> getAttributes() {
		Hashtable<String, String> result = new Hashtable<String, String>();
		for (int i = 0; i < getAttributeCount(); i++) {
			// Attributes with the same local name in different namespaces share one key, and the
			// later one wins.
			result.put(getAttributeName(i), getAttributeValue(i));
		}
		return result;
	}

	/**
	 * Returns the first child element with this name and namespace, or null.
	 */
	public Element getChildByName(String name, String namespace) {
		// indexOf gives -1 when no child matches.
		int index = indexOf(namespace, name, 0);
		return index < 0 ? null : getElement(index);
	}

	/**
	 * Returns the element as XMLData: the element itself if it is one, otherwise a copy. Null
	 * gives null.
	 */
	public static XMLData create(Element element) {
		if (element == null || element instanceof XMLData) {
			// A null element passes through the cast as null.
			return (XMLData) element;
		}
		XMLData result = new XMLData(element.getName(), element.getNamespace());
		// XMLData children are deep-cloned. Other element children become plain Element copies.
		copyContent(element, result);
		return result;
	}

	/**
	 * Compares two elements deeply: name, namespace, attributes in any order, and the children in
	 * order, text trimmed and blank text left out.
	 * 
	 * @param ignoredAttributeNames
	 *            local names of attributes left out at every level, or null
	 * @param ignoredChildNames
	 *            local names of child elements left out at every level, or null
	 */
	public static boolean compare(Element a, Element b, Set ignoredAttributeNames, Set ignoredChildNames) {
		if (a == null || b == null) {
			// Two nulls are equal. One null is not.
			return a == b;
		}
		if (!a.getName().equals(b.getName()) || !a.getNamespace().equals(b.getNamespace())
				|| !attributes(a, ignoredAttributeNames).equals(attributes(b, ignoredAttributeNames))) {
			return false;
		}
		Vector childrenA = children(a, ignoredChildNames);
		Vector childrenB = children(b, ignoredChildNames);
		// Sizes are compared after blank text and ignored children have been left out.
		if (childrenA.size() != childrenB.size()) {
			return false;
		}
		for (int i = 0; i < childrenA.size(); i++) {
			Object childA = childrenA.get(i);
			Object childB = childrenB.get(i);
			if (childA instanceof Element && childB instanceof Element) {
				if (!compare((Element) childA, (Element) childB, ignoredAttributeNames, ignoredChildNames)) {
					return false;
				}
			} else if (!childA.equals(childB)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A hash code that agrees with compare for the same ignored names.
	 */
	public static int _hashCode(Element element, int seed, Set ignoredAttributeNames, Set ignoredChildNames) {
		// This must fold in exactly what compare checks, so elements that compare equal hash the
		// same. The attribute Hashtable's hash does not depend on order.
		int hash = 31 * seed + element.getName().hashCode();
		hash = 31 * hash + element.getNamespace().hashCode();
		hash = 31 * hash + attributes(element, ignoredAttributeNames).hashCode();
		Vector children = children(element, ignoredChildNames);
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			hash = child instanceof Element
					? _hashCode((Element) child, hash, ignoredAttributeNames, ignoredChildNames)
					: 31 * hash + child.hashCode();
		}
		return hash;
	}

	/** The attributes as "namespace name" to value, less the ignored. */
	private static Hashtable attributes(Element element, Set ignoredNames) {
		Hashtable result = new Hashtable();
		for (int i = 0; i < element.getAttributeCount(); i++) {
			String name = element.getAttributeName(i);
			if (ignoredNames == null || !ignoredNames.contains(name)) {
				// The key joins namespace and name, keeping same-named attributes of different
				// namespaces apart. Ignoring goes by local name only, in every namespace.
				result.put(element.getAttributeNamespace(i) + " " + name, element.getAttributeValue(i));
			}
		}
		return result;
	}

	/** The child elements and trimmed non-blank texts, less the ignored elements. */
	private static Vector children(Element element, Set ignoredNames) {
		Vector result = new Vector();
		for (int i = 0; i < element.getChildCount(); i++) {
			Object child = element.getChild(i);
			if (child instanceof Element) {
				// An ignored child is dropped together with its whole subtree.
				if (ignoredNames == null || !ignoredNames.contains(((Element) child).getName())) {
					result.add(child);
				}
			} else if (child instanceof String && ((String) child).trim().length() > 0) {
				result.add(((String) child).trim());
			}
		}
		return result;
	}

	/**
	 * Returns a deep copy of the same class, without a parent.
	 */
	public Object clone() {
		XMLData copy;
		try {
			// super.clone shares the attribute, prefix and child lists with this element. They are
			// cleared below so copyContent builds new lists instead of adding to the original's.
			copy = (XMLData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
		// The copy has no parent, so it can be added elsewhere.
		copy.parent = null;
		copy.attributes = null;
		copy.prefixes = null;
		copy.children = null;
		copy.types = null;
		copyContent(this, copy);
		return copy;
	}

	/**
	 * Copies namespace declarations, attributes, then children in order. String children are
	 * shared as they are, and element children are copied deeply.
	 */
	private static void copyContent(Element from, Element to) {
		for (int i = 0; i < from.getNamespaceCount(); i++) {
			to.setPrefix(from.getNamespacePrefix(i), from.getNamespaceUri(i));
		}
		for (int i = 0; i < from.getAttributeCount(); i++) {
			to.setAttribute(from.getAttributeNamespace(i), from.getAttributeName(i), from.getAttributeValue(i));
		}
		for (int i = 0; i < from.getChildCount(); i++) {
			Object child = from.getChild(i);
			if (child instanceof XMLData) {
				child = ((XMLData) child).clone();
			} else if (child instanceof Element) {
				Element element = new Element();
				element.setName(((Element) child).getName());
				element.setNamespace(((Element) child).getNamespace());
				copyContent((Element) child, element);
				child = element;
			}
			// getType(i) keeps each child's node type.
			to.addChild(from.getType(i), child);
		}
	}

	public boolean equals(Object other) {
		// Only another XMLData can be equal, so a plain Element with the same content is not.
		// hashCode uses the same null ignore sets.
		return other instanceof XMLData && compare(this, (XMLData) other, null, null);
	}

	public int hashCode() {
		return _hashCode(this, 1, null, null);
	}
}
