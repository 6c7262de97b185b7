/*
 * Holds the value of a WS-Addressing MessageID header and converts it to and from a kxml2 element.
 * A new instance gets a fresh UUID string. The array constructor replaces that string with the
 * value loaded from the matching header. After loading, the value is kept without a leading
 * "uuid:", and on output the prefix is added only when it is missing.
 */
package at.ac.tuwien.vitalab.middleware.soap.header;

import com.eaio.uuid.UUID;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class MessageIDHeader extends AHeaderElement {

	private String messageID;

	protected static Element idElement = new Element();

	static {
		idElement.setName("MessageID");
		idElement.setNamespace(SoapHeaders.WSA_NAMESPACE);
	}

	public MessageIDHeader() {
		super(idElement.getName(), idElement.getNamespace());

		this.messageID = (new UUID()).toString();
	}

	public MessageIDHeader(Element[] headers)
		throws NoSuchElementException, XmlPullParserException {
		this();
		load(headers);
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
		if(!hasSameName(idElement, el))
			throw new IllegalArgumentException("Not a valid MessageID element.");

		// Only the first child is read, and the header is rejected when getText(0) yields null.
		// For example, "uuid:1234" is stored as "1234".
		this.messageID = el.getText(0);
		if(this.messageID == null)
			throw new XmlPullParserException("Message ID missing.");
		else if(this.messageID.startsWith("uuid:"))
			messageID = this.messageID.substring(5);
	}

	/**
	 * Creates a XML representation of the element.
	 */
	public Element toXML() {
		Element messageIDEl = createWithSameName(idElement);
		// Because the prefix is added only when absent, "1234" and "uuid:1234" both serialize as
		// "uuid:1234".
		if(this.messageID.startsWith("uuid:"))
			messageIDEl.addChild(Node.TEXT, this.messageID);
		else
			messageIDEl.addChild(Node.TEXT, "uuid:" + this.messageID);
		return messageIDEl;
	}

	public String getMessageID() {
		return messageID;
	}
}
