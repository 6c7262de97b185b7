/*
 * Abstract base for a subscribed context query that takes matching context data one item or one
 * batch at a time, exposes its query string and can be stopped.
 */
package at.ac.tuwien.vitalab.cosine.processing.notification;

import at.ac.tuwien.vitalab.cosine.ContextData;

import java.util.Vector;

public abstract class AContextQuery {

    public abstract void stop();

    public abstract String getQueryString();

    public abstract void contextQueryNotification(ContextData context) throws InactiveSubscriptionException;
    
    public abstract void contextQueryNotification(Vector contextData) throws InactiveSubscriptionException;
}
