package at.ac.tuwien.vitalab.cosine.interfaces;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.processing.notification.SubscriptionClient;

import java.util.Vector;

/**
 * This the notification receiver. Receivers have to implement an interface of
 * this kind to get notifications.
 */
public interface INotificationReceiverWS {

    /**
     * This method is called when we want to notify a subscriber because a newly
     * received document at the repository matches one or more active
     * subscriptions.
     * 
     * @param subscrID
     *            The ID of the subscription
     * @param contextData
     *            CB aka ContextInfo
     * @throws Exception
     */
    public void contextNotification(String subscrID, ContextData contextData) throws Exception;

    /**
     * This method is called when we have a list of notification data CBs aka
     * ContextInfo received.
     * 
     * @param subscrID
     *            The ID of the subscription
     * @param contextData
     *            list of CBs aka ContextInfo
     * @throws Exception
     */
    public void contextListNotification(String subscrID, Vector contextData) throws Exception;

    /**
     * Registers a subscription client under the given address.
     */
    public void registerSubscriptionClient(String addr, SubscriptionClient client);

    /**
     * Removes the subscription client registered under the given address.
     */
    public void unregisterSubscriptionClient(String addr);
}
