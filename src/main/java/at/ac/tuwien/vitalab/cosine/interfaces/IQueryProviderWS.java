package at.ac.tuwien.vitalab.cosine.interfaces;

import java.util.Vector;

/**
 * This is the query interface of the repository. It provides the means to call
 * state-based operations on the repository for some specified queries.
 */
public interface IQueryProviderWS {

    /**
     * Returns the latest measured values for a specified subscription.
     * 
     * @param queryString
     *            the subscription queryString
     * @return Ordered list of latest measured context values
     * @throws Exception
     *             The subscription is not registered yet.
     */
    public Vector getContextInfo(String queryString) throws Exception;

}
