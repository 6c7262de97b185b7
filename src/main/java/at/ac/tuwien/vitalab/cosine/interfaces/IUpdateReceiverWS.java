package at.ac.tuwien.vitalab.cosine.interfaces;

import at.ac.tuwien.vitalab.cosine.ContextData;

/**
 * The update interface of the repository.
 */
public interface IUpdateReceiverWS {
	
    /**
     * This method is called by any module that wants to store a new context
     * information.
     * 
     * @param context
     *            The context data to store.
     * @throws Exception
     *             if the context data cannot be stored
     */
    public void storeContextInfo(ContextData context) throws Exception;

}
