package at.ac.tuwien.vitalab.cosine;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract structured representation of context data modeled as a tree
 * structure.
 */
public class ContextData extends XMLData {

	public static final String NAMESPACE = "http://www.vitalab.tuwien.ac.at/cosine/contextdata";
	public static final String NAME = "ContextData";
	public static final String IDNAME = "contextID";
	public static final String ATT_CONTEXT_TS = "contextTimestamp";
	public static final String ATT_SENDING_TS = "sendingTimestamp";

	/**
	 * Constructor
	 * 
	 * @param name
	 *            Name of context type.
	 * @param namespace
	 *            Namespace of context type.
	 */
	public ContextData(String name, String namespace) {
		super(name, namespace);
	}

	/**
	 * Constructor
	 * 
	 * @param xmlString
	 *            XML document containing Context data.
	 * @throws XmlPullParserException
	 *             if XML document is not valid.
	 * @throws IOException
	 *             if XML document cannot be read.
	 */
	public ContextData(String xmlString) throws XmlPullParserException,
			IOException {
		super(xmlString);
	}

	/**
	 * Creates and returns a copy of a ContextData object.
	 * 
	 * @return Copy of ContextData object.
	 */
	public Object clone() {
		return super.clone();
	}

	/**
	 * Compares this ContextData object with an arbitrary object, ignoring the
	 * contextTimestamp and sendingTimestamp attributes.
	 * 
	 * @param arg0
	 *            ContextData object to be compared with this ContextData
	 *            object.
	 * @return boolean True if objects are identical, false otherwise.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object arg0) {
		// Any object that is not XMLData compares unequal instead of throwing.
		XMLData data;
		try {
			data = (XMLData) arg0;
		} catch (ClassCastException cce) {
			return false;
		}

		// Timestamps are ignored, so the same context sent at different times compares equal;
		// hashCode ignores the same attributes to stay consistent.
		HashSet ignoredAttribNames = new HashSet();
		ignoredAttribNames.add(ATT_CONTEXT_TS);
		ignoredAttribNames.add(ATT_SENDING_TS);
		return compare(this, data, ignoredAttribNames, null);
	}

	/**
	 * Adds or refreshes the sendingTimestamp attribute of the ContextData
	 * object with the current time.
	 */
	public void refreshSendingTimestamp() {
		// Overwrites any earlier value with the current time in milliseconds.
		this.setAttribute(null, ATT_SENDING_TS, "" + System.currentTimeMillis());
	}

	/**
	 * Returns the ContextData objects sendingTimestamp value.
	 * 
	 * @return long UNIX timestamp or -1 if no valid value is set.
	 */
	public long getSendingTimestamp() {
		String tsAtt = getAttributeByName(ATT_SENDING_TS);
		if (tsAtt == null) {
			// A missing attribute and a non-numeric value both yield -1.
			return -1l;
		}
		try {
			return Long.parseLong(tsAtt);
		} catch (NumberFormatException nfe) {
			return -1l;
		}
	}

	/**
	 * Returns the ContextData objects contextTimestamp value.
	 * 
	 * @return long UNIX timestamp or -1 if no valid value is set.
	 */
	public long getContextTimestamp() {
		String tsAtt = getAttributeByName(ATT_CONTEXT_TS);
		if (tsAtt == null) {
			// A missing attribute and a non-numeric value both yield -1.
			return -1l;
		}
		try {
			return Long.parseLong(tsAtt);
		} catch (NumberFormatException nfe) {
			return -1l;
		}

	}

	/**
	 * Returns the first subtag which is named contextID and has the COSINE
	 * ContextData namespace. This method makes only sense for valid ContextData
	 * objects.
	 * 
	 * @return XMLData-Object representing the contextID subtag.
	 */
	public XMLData getContextIDElement() {
		Element id = getChildByName(IDNAME, NAMESPACE);
		return create(id);
	}

	/**
	 * Returns the UUID of the ContextData object which is contained in the
	 * contextID tag.
	 * 
	 * @return A String with this UUID or <code>null</code> if no such UUID
	 *         exists.
	 */
	public String getUUID() {
		Element contextID = getContextIDElement();
		if (contextID == null) {
			return null;
		}
		String r = contextID.getAttributeValue(null, "uuid");
		if (r == null) {
			return null;
		}
		// Interned so equal UUIDs share one string instance.
		return r.intern();
	}

	/**
	 * Returns the origin of the ContextData object which is specified in the
	 * contextID tag.
	 * 
	 * @return A String with the origin or <code>null</code>if no such origin
	 *         is specified.
	 */
	public String getBelongsTo() {
		Element contextID = getContextIDElement();
		if (contextID == null) {
			return null;
		}
		String r = contextID.getAttributeValue(null, "belongsTo");
		if (r == null) {
			return null;
		}
		// Interned so equal origins share one string instance.
		return r.intern();
	}

	/**
	 * Returns all attributes within the contextID subtag. Returns
	 * <code>null</code> if the contextID tag does not exist.
	 * 
	 * @return the hashtable with attributes (names are Strings stored as
	 *         keys-objects, values are also Strings!)
	 */
	public Hashtable getContextIDAttributes() {
		Element contextID = getContextIDElement();
		if (contextID == null) {
			// Callers get null, not an empty table, when the contextID element is missing.
			return null;
		}
		Hashtable result = new Hashtable();
		for (int i = 0; i < contextID.getAttributeCount(); i++) {
			String name = contextID.getAttributeName(i).intern();
			// Names and values are interned so repeated attribute strings share one instance.
			String value = contextID.getAttributeValue(i).intern(); // save
																	// memory
			result.put(name, value);
		}

		return result;
	}

	/**
	 * Returns the first direct child whose contextID subtag equals the given
	 * contextID.
	 * 
	 * @param contextID
	 *            an XMLData object with the contextID of the searched child
	 * @return an XMLData object which corresponds to the requested contextID or
	 *         <code>null</code> if there is no such a child.
	 */
	public XMLData getChildWithContextID(XMLData contextID) {
		for (int i = 0; i < this.getChildCount(); i++) {
			Object c = this.getChild(i);
			// Non-element children such as text nodes are skipped.
			if (c instanceof Element) {
				XMLData child = create((Element) c);
				Element idElement = child.getChildByName(IDNAME,
						NAMESPACE);
				// Children without a contextID element never match.
				if (idElement != null && compare(idElement, contextID, null, null)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Deletes the first direct child whose contextID subtag equals the given
	 * contextID.
	 * 
	 * @param contextID
	 *            the contextID of the child to be removed
	 * @return true if the removing was successfull, false otherwise
	 */
	public boolean deleteChildWithContextID(XMLData contextID) {
		for (int i = 0; i < this.getChildCount(); i++) {
			Object c = this.getChild(i);
			if (c instanceof Element) {
				XMLData child = create((Element) c);
				Element idElement = child.getChildByName(IDNAME,
						NAMESPACE);
				// Removes at most one child: the first match in document order.
				if (idElement != null && compare(idElement, contextID, null, null)) {
					this.removeChild(i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {

		// Ignores the same timestamp attributes as equals, so equal objects have equal hash codes.
		HashSet ignoredAttribNames = new HashSet();
		ignoredAttribNames.add(ATT_CONTEXT_TS);
		ignoredAttribNames.add(ATT_SENDING_TS);
		return _hashCode(this, 1, ignoredAttribNames, null);
	}

}
