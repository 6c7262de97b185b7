package at.ac.tuwien.vitalab.cosine.processing.notification;

import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;
import at.ac.tuwien.vitalab.middleware.soap.header.AHeaderElement;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The optional receiver header can be used to specify the receiver of
 * notifications for the VITAB middleware. The header is defined as follows:
 * 
 * <pre>
 *  &lt;ContextNotificationReceiver&gt;
 *      &lt;ReceiverType&gt;alien|noAlien&lt;/ReceiverType&gt;
 *      &lt;Address&gt;...&lt;/Address&gt;                        (IF alien)
 *      &lt;HostID&gt;uuid:...&lt;/HostID&gt;                       (IF noAlien)
 *      &lt;ReceiverNamespace&gt;...&lt;/ReceiverNamespace&gt; 
 *      &lt;ReceiverName&gt;...&lt;/ReceiverName&gt;               (IF noAlien)
 *  &lt;/ContextNotificationReceiver&gt;
 * </pre>
 */
public class NotificationReceiverHeader extends AHeaderElement {

    /** The default SOAP action name for receiving aliens. */
    public static final String ALIEN_CLIENT_SOAPACTION = "http://www.contextlab.example/cosine/client/";

    /** The receiver address of an alien. */
    protected String address = null;

    /** Flag, if the receiver is an alien. */
    protected boolean receiverIsAlien = true;

    /** The ID of a known client. */
    protected String hostUUID = null;

    /** The receiver namespace of a known client. */
    protected String namespace = null;

    /** The receiver name of a known client. */
    protected String name = null;

    // XML Definitions

    /** The XML definition of the receiver element. */
    protected static Element receiverElement = new Element();

    /** The XML definition of the type element. */
    protected static Element typeElement = new Element();

    /** The XML definition of the address element. */
    protected static Element addressElement = new Element();

    /** The XML definition of the host id element. */
    protected static Element hostUUIDElement = new Element();

    /** The XML definition of the name element. */
    protected static Element receiverNameElement = new Element();

    /** The XML definition of the namespace element. */
    protected static Element receiverNSElement = new Element();

    // Flags for the child elements found while loading

    protected static final int FOUND_ADDRESS = 1;

    /**
     * Each FOUND_ flag is a distinct bit, so load can OR them into one mask and test a required
     * set with a single AND. FOUND_TYPE is in neither required set, so ReceiverType may be absent.
     */
    protected static final int FOUND_HOSTID = 2;

    protected static final int FOUND_NAMESPACE = 4;

    protected static final int FOUND_NAME = 8;

    protected static final int FOUND_TYPE = 16;

    /** The elements required for a known client. */
    protected static final int FOUND_ALL = FOUND_HOSTID | FOUND_NAMESPACE | FOUND_NAME;

    /** The elements required for an alien. */
    protected static final int FOUND_ALL_ALIEN = FOUND_ADDRESS;

    static {
        // hasSameName compares incoming elements against these templates, so name and namespace
        // must match the wire format exactly.
        receiverElement.setName("ContextNotificationReceiver");
        receiverElement.setNamespace("http://www.contextlab.example/cosine/");

        typeElement.setName("ReceiverType");
        typeElement.setNamespace("http://www.contextlab.example/cosine/");

        addressElement.setName("Address");
        addressElement.setNamespace("http://www.contextlab.example/cosine/");

        hostUUIDElement.setName("HostID");
        hostUUIDElement.setNamespace("http://www.contextlab.example/cosine/");

        receiverNSElement.setName("ReceiverNamespace");
        receiverNSElement.setNamespace("http://www.contextlab.example/cosine/");

        receiverNameElement.setName("ReceiverName");
        receiverNameElement.setNamespace("http://www.contextlab.example/cosine/");
    }

    /**
     * Creates a new NotificationReceiverHeader.
     */
    public NotificationReceiverHeader() {
        // Without arguments the header describes a known client on the local host.
        super(receiverElement.getName(), receiverElement.getNamespace());
        this.hostUUID = MiddlewareConfiguration.getHostUUID();
        this.receiverIsAlien = false;
    }

    /**
     * Creates a new NotificationReceiverHeader.
     * 
     * @param headers
     *            the headers of the message
     * @throws NoSuchElementException
     *             header not present
     * @throws XmlPullParserException
     *             if the parsing of the XML fails
     */
    public NotificationReceiverHeader(Element[] headers) throws NoSuchElementException, XmlPullParserException {
        this();
        // Set before load, so a header without a ReceiverType child is read as an alien.
        this.receiverIsAlien = true;
        this.load(headers);
    }

    /**
     * {@inheritDoc}
     */
    public void load(Element el) throws XmlPullParserException {
        if (!this.hasSameName(NotificationReceiverHeader.receiverElement, el)) {
            throw new IllegalArgumentException("Not a valid From element.");
        }

        Element tmp;
        int found = 0;
        // Cleared so the local host ID from this() never survives parsing. An alien header without
        // HostID leaves it null.
        this.hostUUID = null;
        // Children may come in any order. Unknown children are ignored, and a repeated child
        // overwrites the earlier value.
        for (int i = 0; i < el.getChildCount(); i++) {
            if (el.getChild(i) instanceof Element) {
                tmp = (Element) el.getChild(i);
                if (this.hasSameName(typeElement, tmp)) {
                    // Only the exact text "noAlien" marks a known client. Any other value, "alien"
                    // included, means alien.
                    this.receiverIsAlien = !"noAlien".equals(tmp.getText(0));
                    found |= FOUND_TYPE;
                } else if (this.hasSameName(addressElement, tmp)) {
                    this.address = tmp.getText(0);
                    if (this.address == null) {
                        throw new XmlPullParserException("Address missing");
                    }
                    found |= FOUND_ADDRESS;
                } else if (this.hasSameName(hostUUIDElement, tmp)) {
                    this.hostUUID = tmp.getText(0);
                    if (this.hostUUID == null) {
                        throw new XmlPullParserException("Host ID missing");
                    } else if (this.hostUUID.startsWith("uuid:")) {
                        this.hostUUID = this.hostUUID.substring(5);
                    }
                    found |= FOUND_HOSTID;
                } else if (this.hasSameName(receiverNSElement, tmp)) {
                    this.namespace = tmp.getText(0);
                    if (this.namespace == null) {
                        throw new XmlPullParserException("Namespace missing");
                    }
                    found |= FOUND_NAMESPACE;
                } else if (this.hasSameName(receiverNameElement, tmp)) {
                    this.name = tmp.getText(0);
                    if (this.name == null) {
                        throw new XmlPullParserException("Name missing");
                    }
                    found |= FOUND_NAME;
                }
            }
        }
        // The required set depends on the final type. Known client: HostID, namespace and name
        // give 2|4|8 = 14 = FOUND_ALL. Alien: only Address (1). Namespace is optional for aliens.
        if (this.receiverIsAlien) {
            if ((found & FOUND_ALL_ALIEN) != FOUND_ALL_ALIEN) {
                throw new XmlPullParserException("Child elements are missing");
            }
        } else {
            if ((found & FOUND_ALL) != FOUND_ALL) {
                throw new XmlPullParserException("Child elements are missing");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element toXML() {
        // Written order is Address or HostID/Name, then namespace, then type. load accepts any
        // order, so both round-trip.
        Element receiverEl = this.createWithSameName(receiverElement), el;

        if (this.receiverIsAlien) {
            el = this.createWithSameName(addressElement);
            el.addChild(Element.TEXT, this.address);
            receiverEl.addChild(Element.ELEMENT, el);
        } else {
            // HostID is omitted when null. Such a header is rejected by load as a known client,
            // since FOUND_HOSTID is then missing.
            if (this.hostUUID != null) {
                el = this.createWithSameName(hostUUIDElement);
                if (this.hostUUID.startsWith("uuid:")) {
                    el.addChild(Element.TEXT, this.hostUUID);
                } else {
                    el.addChild(Element.TEXT, "uuid:" + this.hostUUID);
                }
                receiverEl.addChild(Element.ELEMENT, el);
            }

            el = this.createWithSameName(receiverNameElement);
            el.addChild(Element.TEXT, this.name);
            receiverEl.addChild(Element.ELEMENT, el);
        }
        el = this.createWithSameName(receiverNSElement);
        el.addChild(Element.TEXT, this.namespace);
        receiverEl.addChild(Element.ELEMENT, el);

        el = this.createWithSameName(typeElement);
        el.addChild(Element.TEXT, this.receiverIsAlien ? "alien" : "noAlien");
        receiverEl.addChild(Element.ELEMENT, el);

        return receiverEl;
    }

    /**
     * {@inheritDoc}
     */
    public Hashtable getNamespaceMap() {
        Hashtable result = new Hashtable();
        // Maps the prefix "esc" to the receiver elements' namespace.
        result.put("esc", "http://www.contextlab.example/cosine/");
        return result;
    }

    /**
     * Sets the address of the receiver, if it is an alien.
     * 
     * @param address
     *            the address of the receiver
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the address of the receiver.
     * 
     * @return the address of the receiver
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * Gets the ID of a client that is currently known in the service registry.
     * 
     * @return the ID of the client
     */
    public String getHostID() {
        return this.hostUUID;
    }

    /**
     * Sets the SOAP namespace of the receiver, if it is a known client.
     * 
     * @param namespace
     *            the SOAP namespace of the receiver
     */
    public void setReceiverNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Returns the SOAP namespace of the receiver, if it is a known client.
     * 
     * @return the SOAP namespace of the receiver
     */
    public String getReceiverNamespace() {
        return this.namespace;
    }

    /**
     * Sets the name of the receiver, if it is a known client.
     * 
     * @param name
     *            the name of the receiver
     */
    public void setReceiverName(String name) {
        this.name = name;
    }

    /**
     * Returns the name of the receiver, if it is a known client.
     * 
     * @return the name of the receiver
     */
    public String getReceiverName() {
        return this.name;
    }

    /**
     * Tells, if the receiver is an alien.
     * 
     * @return <code>true</code>, iff the receiver is an alien
     */
    public boolean isReceiverAlien() {
        return this.receiverIsAlien;
    }
}
