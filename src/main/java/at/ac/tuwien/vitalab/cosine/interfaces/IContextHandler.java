package at.ac.tuwien.vitalab.cosine.interfaces;

import at.ac.tuwien.vitalab.cosine.ContextData;

/**
 * This is the interface for all context providing modules. Each of such modules
 * has to provide an entry point for updating context information.
 */
public interface IContextHandler {

    /**
     * Passes a single context data notification to this handler.
     * 
     * @param context
     *            The single context data notification.
     */
    public void updateContext(ContextData context);
}
