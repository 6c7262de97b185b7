/*
 * Holds one step of a parsed XPath: its name, namespace, predicate expressions and relation
 * tokens, plus links to the neighbouring steps and a field for the services that answer it.
 * ContextRoutingXPathParser links these nodes into a doubly linked chain from the first step to
 * the last.
 */
package at.ac.tuwien.vitalab.cosine.contextrouting;

import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;

import de.fzi.XPath.Expr;

public class ContextRoutingXPathNode {

	private String name;

	// relation token ("/" or "//") to the following node - empty if last node
	private String realtionToNext;

	// relation token ("/" or "//") to the preceding node
	private String realtionToPrev;

	/**
	 * Link toward the first step of the chain; null on the first node.
	 */
	private ContextRoutingXPathNode upToNext;

	/**
	 * Link toward the last step of the chain; null on the last node.
	 */
	private ContextRoutingXPathNode downToNext;

	private String namespace;

	private Expr[] attribute;

	private String unrecognizedAttributes;

	private String xpath; // the xpath which is currently serviced by this node

	// answer of this node
	private ServiceInfo[] nodeResult;

	
	   /**
     * @return Returns the xpath.
     */
    public String getXpath() {
        return xpath;
    }
    /**
     * @param xpath The xpath to set.
     */
    public void setXpath(String xpath) {
        this.xpath = xpath;
    }
    /**
     * Protected, so nodes are created inside this package or by subclasses.
     */
    protected ContextRoutingXPathNode() {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRealtionToNext() {
		return realtionToNext;
	}

	public void setRealtionToNext(String realtionToNext) {
		this.realtionToNext = realtionToNext;
	}

	public ContextRoutingXPathNode getUpToNext() {
		return upToNext;
	}

	public void setUpToNext(ContextRoutingXPathNode upToNext) {
		this.upToNext = upToNext;
	}

	public Expr[] getAttribute() {
		return attribute;
	}

	public void setAttribute(Expr[] attribute) {
		// A null array becomes an empty one, so getAttribute never returns null after this setter
		// has run; the namespace and unrecognized-attribute setters do the same with an empty
		// string.
		if (attribute == null) {
			attribute = new Expr[0];
		}
		this.attribute = attribute;
	}

	public ContextRoutingXPathNode getDownToNext() {
		return downToNext;
	}

	public void setDownToNext(ContextRoutingXPathNode downToNext) {
		this.downToNext = downToNext;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		if (namespace == null) {
			namespace = "";
		}
		this.namespace = namespace;
	}

	public String getRealtionToPrev() {
		return realtionToPrev;
	}

	public void setRealtionToPrev(String realtionToPrev) {
		this.realtionToPrev = realtionToPrev;
	}

	public ServiceInfo[] getNodeResult() {
		return nodeResult;
	}

	public void setNodeResult(ServiceInfo[] serviceInfos) {
		this.nodeResult = serviceInfos;
	}

	public String getUnrecognizedAttributes() {
		return unrecognizedAttributes;
	}

	public void setUnrecognizedAttributes(String unrecognizedAttributes) {
		if (unrecognizedAttributes == null) {
			unrecognizedAttributes = "";
		}
		this.unrecognizedAttributes = unrecognizedAttributes;
	}

	 

}
