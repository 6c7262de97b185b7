package at.ac.tuwien.vitalab.cosine.contextrouting;

/**
 * GT-CoSINE
 * interface for sending subscription callback for context routing queries
 */                                    
public interface IContextRoutingServiceCallback {
    
    /**
	   * method that will be called by the CoSINE Calleback Mechanism (new matching service)
	   * @param walsearch_result result
	   * @param idSubscription subscription id
	   */
    public void queryUpdate(Object[] walsearch_result, String idSubscription);

}
