/*
 * Maps a SOAP header that marks an asynchronous call and carries the client host ID as a child
 * element, both in the MWA namespace, to and from kxml2 elements. The static template elements
 * give the name and namespace used for the header key, for matching on load and for building
 * output. A new instance takes its host ID from the configuration. The array constructor then
 * replaces that ID by finding the matching header through the base class and parsing it.
 */
package at.ac.tuwien.vitalab.middleware.soap.header;

import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class AsyncCallHeader extends AHeaderElement {

	protected String hostUUID = null;

	protected static Element asyncCallElement = new Element();

	protected static Element hostUUIDElement = new Element();

	static {
		asyncCallElement.setName("AsynchronousCall");
		asyncCallElement.setNamespace(SoapHeaders.MWA_NAMESPACE);
		hostUUIDElement.setName("ClientHostID");
		hostUUIDElement.setNamespace(SoapHeaders.MWA_NAMESPACE);
	}

	public AsyncCallHeader() {
		super(asyncCallElement.getName(), asyncCallElement.getNamespace());
		hostUUID = MiddlewareConfiguration.getHostUUID();
	}

	public AsyncCallHeader(Element[] headers)
		throws NoSuchElementException, XmlPullParserException {
		this();
		load(headers);
	}

	/**
	 * Loads the element as XML representation.
	 * @param el Element to load from
	 * @throws XmlPullParserException
	 */
	public void load(Element el) throws XmlPullParserException {
		if(!hasSameName(asyncCallElement, el))
			throw new IllegalArgumentException("Not a valid From element.");

		// Cleared first so that the configured ID cannot stand in for a missing child; the check
		// after the loop then throws.
		this.hostUUID = null;
		for(int i=0; i<el.getChildCount(); i++) {
			Object child = el.getChild(i);
			if(child instanceof Element) {
				Element tmp = (Element)child;
				// If several ClientHostID children appear, the last one wins. A value such as
				// "uuid:abc" is stored as "abc".
				if(hasSameName(hostUUIDElement, tmp)) {
					hostUUID = tmp.getText(0);
					if(hostUUID == null)
						throw new XmlPullParserException("Host ID missing");
					else if(hostUUID.startsWith("uuid:"))
						hostUUID = hostUUID.substring(5);
				}
			}
		}
		if(hostUUID == null)
			throw new XmlPullParserException("Child elements are missing");
	}

	/**
	 * Creates a XML representation of the element.
	 */
	public Element toXML() {
		Element asyncEl = createWithSameName(asyncCallElement);

		// With no host ID, the element is written without a child.
		if(this.hostUUID != null) {
			Element fromHostIDEl = createWithSameName(hostUUIDElement);
			if(this.hostUUID.startsWith("uuid:"))
				fromHostIDEl.addChild(Node.TEXT, this.hostUUID);
			else
				fromHostIDEl.addChild(Node.TEXT, "uuid:" + this.hostUUID);
			asyncEl.addChild(Node.ELEMENT, fromHostIDEl);
		}
		return asyncEl;
	}

	/**
	 * Returns a list of prefix-to-namespace mappings.
	 */
	public Hashtable getNamespaceMap() {
		Hashtable result = new Hashtable();
		result.put("wma", SoapHeaders.MWA_NAMESPACE);
		return result;
	}

	public String getHostID() {
		return hostUUID;
	}
}
