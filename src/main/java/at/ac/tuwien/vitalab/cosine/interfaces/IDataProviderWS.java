package at.ac.tuwien.vitalab.cosine.interfaces;

/**
 * Combines the subscription provider and the query provider interfaces.
 */
public interface IDataProviderWS extends ISubscriptionProviderWS, IQueryProviderWS {

}
