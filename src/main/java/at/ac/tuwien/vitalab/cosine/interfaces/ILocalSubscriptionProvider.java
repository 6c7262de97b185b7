package at.ac.tuwien.vitalab.cosine.interfaces;

import at.ac.tuwien.vitalab.cosine.processing.notification.AContextQuery;

/**
 * An interface to local CIMS modules to enable these to subscribe and
 * unsubscribe for certain raw event information without any SOAP overhead.
 * 
 */
public interface ILocalSubscriptionProvider {

    /**
     * Adds a subscription for a certain context query.
     * 
     * @param raw
     *            The context query to subscribe
     * @return <code>true</code> iff the subscription was successful.
     */
    public boolean subscribe(AContextQuery raw) throws Exception;

    /**
     * Cancels a subscription for a certain context query.
     * 
     * @param raw
     *            the previously subscribed context query
     */
    public void unsubscribe(AContextQuery raw) throws Exception;

}
