package at.ac.tuwien.vitalab.cosine.interfaces;

import edu.wustl.mobilab.sliver.soap.SOAPServer;

/**
 * The subscription interface of the repository.
 */
public interface ISubscriptionProviderWS {

    /**
     * Adds a subscription for a specified query and associates it with the
     * given subscription ID.
     * 
     * @param queryString
     *            the querystring identifying the filters for this subscription
     * @param subscrID
     *            The ID for this specific subscription
     * @param invocationContext
     *            the invocation context of the call
     */
    public boolean subscribe(String queryString, String subscrID, SOAPServer.InvocationContext invocationContext) throws Exception;

    /**
     * Removes the subscription identified by the given subscription ID.
     * 
     * @param subscrID
     *            The subscription ID for this subscription.
     */
    public void unsubscribe(String subscrID) throws Exception;
}
