/*
 * Represents the RecipientID header in the MWA namespace, whose text is a target host ID, and
 * converts it to and from a kxml2 element. An instance is built either from a given host ID or by
 * finding the matching header in an array through the base class and parsing it. Loading removes a
 * leading "uuid:", and writing adds it back only if it is absent.
 */
package at.ac.tuwien.vitalab.middleware.soap.header;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class RecipientIDHeader extends AHeaderElement {

	protected String hostUUID;

	protected static Element toElement = new Element();

	static {
		toElement.setName("RecipientID");
		toElement.setNamespace(SoapHeaders.MWA_NAMESPACE);
	}

	/**
	 * Leaves the host ID null, so it must be set before toXML, which dereferences it.
	 */
	protected RecipientIDHeader() {
		super(toElement.getName(), toElement.getNamespace());
	}

	public RecipientIDHeader(Element[] headers)
		throws NoSuchElementException, XmlPullParserException {
		this();
		load(headers);
	}

	public RecipientIDHeader(String hostUUID) {
		this();
		this.setHostID(hostUUID);
	}

	/**
	 * Loads the element as XML representation.
	 * @param el Element to load from
	 * @throws XmlPullParserException
	 */
	public void load(Element el) throws XmlPullParserException {
		if(!hasSameName(toElement, el))
			throw new IllegalArgumentException("Not a valid To element.");

		hostUUID = el.getText(0);
		if(hostUUID == null)
			throw new XmlPullParserException("Host ID missing.");
		else if(hostUUID.startsWith("uuid:"))
			hostUUID = hostUUID.substring(5);
	}

	/**
	 * Creates a XML representation of the element.
	 */
	public Element toXML() {
		Element toEl = createWithSameName(toElement);
		if(hostUUID.startsWith("uuid:"))
			toEl.addChild(Node.TEXT, hostUUID);
		else
			toEl.addChild(Node.TEXT, "uuid:" + hostUUID);
		return toEl;
	}

	/**
	 * Returns a list of prefix-to-namespace mappings.
	 */
	public Hashtable getNamespaceMap() {
		Hashtable result = new Hashtable();
		result.put("wma", SoapHeaders.MWA_NAMESPACE);
		return result;
	}

	/**
	 * The ID is stored as given, with or without a "uuid:" prefix, because toXML handles both
	 * forms.
	 */
	public void setHostID(String hostID) {
		this.hostUUID = hostID;
	}

	public String getHostID() {
		return hostUUID;
	}
}
