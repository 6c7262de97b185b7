/*
 * Represents the WS-Addressing RelatesTo header, which carries the ID of an earlier message, and
 * converts it to and from a kxml2 element. The ID comes either from a MessageIDHeader through
 * relateTo or from the matching header in an array, found through the base class and then parsed.
 * As in the other headers, a leading "uuid:" is removed on load and added on output when it is
 * absent.
 */
package at.ac.tuwien.vitalab.middleware.soap.header;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class RelatesToHeader extends AHeaderElement {

	private String relatedMessageID = null;

	protected static Element relatedMessageIDElement = new Element();

	static {
		relatedMessageIDElement.setName("RelatesTo");
		relatedMessageIDElement.setNamespace(SoapHeaders.WSA_NAMESPACE);
	}

	public RelatesToHeader() {
		super(relatedMessageIDElement.getName(), relatedMessageIDElement.getNamespace());
	}

	public RelatesToHeader(Element[] headers)
		throws NoSuchElementException, XmlPullParserException {
		this();
		load(headers);
	}

	public RelatesToHeader(MessageIDHeader idElement) {
		this();
		this.relateTo(idElement);
	}

	/**
	 * Sets the message to relate to.
	 */
	public void relateTo(MessageIDHeader idElement) {
		// Copies the ID string at call time, so a later load on the source header is not reflected
		// here. The source ID must be non-null for toXML to work.
		this.relatedMessageID = idElement.getMessageID();
	}

	/**
	 * Returns a list of prefix-to-namespace mappings.
	 */
	public Hashtable getNamespaceMap() {
		Hashtable result = new Hashtable();
		result.put("wsa", SoapHeaders.WSA_NAMESPACE);
		return result;
	}

	/**
	 * Loads the element as XML representation.
	 * @param el Element to load from
	 * @throws XmlPullParserException
	 */
	public void load(Element el) throws XmlPullParserException {
		if(!hasSameName(relatedMessageIDElement, el))
			throw new IllegalArgumentException("Not a valid MessageID element.");

		// Only the first child is read; a value of "uuid:42" is stored as "42".
		this.relatedMessageID = el.getText(0);
		if(this.relatedMessageID == null)
			throw new XmlPullParserException("Message ID missing.");
		else if(this.relatedMessageID.startsWith("uuid:"))
			this.relatedMessageID = this.relatedMessageID.substring(5);
	}

	/**
	 * Creates a XML representation of the element.
	 */
	public Element toXML() {
		Element messageIDEl = createWithSameName(relatedMessageIDElement);
		// Requires an ID from relateTo or load, because a header built by the no-arg constructor
		// has none.
		if(this.relatedMessageID.startsWith("uuid:"))
			messageIDEl.addChild(Node.TEXT, this.relatedMessageID);
		else
			messageIDEl.addChild(Node.TEXT, "uuid:" + this.relatedMessageID);
		return messageIDEl;
	}

	public String getRelatedMessageID() {
		return relatedMessageID;
	}
}
