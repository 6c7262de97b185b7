package at.ac.tuwien.vitalab.cosine.webservice;

import at.ac.tuwien.vitalab.cosine.ContextData;
import at.ac.tuwien.vitalab.cosine.XMLData;
import at.ac.tuwien.vitalab.cosine.interfaces.IUpdateReceiverWS;

import edu.wustl.mobilab.sliver.soap.SOAPServer;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A sensor web service which offers writing access to its context information.
 * Context information is stored using the "storeContextInfo" operation.
 */
public class UpdatableSensorWebService extends ASensorWebService implements IUpdateReceiverWS
{
    /**
     * Fixed at construction; selects whether updates accumulate under parentElement or go straight
     * to the base class.
     */
    private boolean appending = false;
    /**
     * Wrapper that holds every stored context entry when appending; queries and subscriptions are
     * rooted at its name, so renaming it changes every prefixed path.
     */
    private final ContextData parentElement = new ContextData("TMP",
        "http://www.vitalab.tuwien.ac.at/cosine/contextdata");

    /**
     * Creates a new sensor web service with "update" function
     *
     * @param contextTypeName name of the contextType
     * @param contextTypeNamespace namespace of the contextType
     * @param supportsQuery boolean indicating, if the new service supports query
     * @param supportsSubscription boolean indicating, if the new service supports subscription
     * @param appending <code>true</code> if the update method appends context information,
     *                  <code>false</code> if the provided context data replaces the stored context data
     */
    public UpdatableSensorWebService(String contextTypeName, String contextTypeNamespace,
                                     boolean supportsQuery, boolean supportsSubscription, boolean appending)
    {
        super(contextTypeName, contextTypeNamespace, supportsQuery, supportsSubscription);
        this.appending = appending;
    }

    public String getConfigurationRessourceName()
    {
        return null;  //No configuration needed
    }

    public Collection getOperationNames()
    {
        // Copies the base list so adding "storeContextInfo" does not alter the collection returned
        // by the superclass.
        Vector names = new
            Vector(super.getOperationNames());
        names.add("storeContextInfo");
        return names;
    }

    /**
     * Storing context information.
     *
     * @param info The context data to be inserted. Must contain a ContextID.
     * @throws IllegalArgumentException if there is no ContextID in "info".
     * @throws Exception if storing fails.
     */
    public void storeContextInfo(ContextData info) throws Exception
    {
        if (appending)
        {
            // A clone of the service's own contextID, so the stored entry carries this service's
            // identity and the shared template is never altered.
            XMLData newContextID = (XMLData) contextID.clone();

            // A missing contextID is rejected only in appending mode; the replacing branch passes
            // info to the base class unchecked.
            Hashtable t = info.getContextIDAttributes();
            if (t == null)
            {
                throw new IllegalArgumentException("No contextID.");
            } else
            {
                int i = info.indexOf("http://www.vitalab.tuwien.ac.at/cosine/contextdata",
                    "contextID", 0);
                if (i != -1)
                {
                    // The caller's contextID is removed so the rebuilt one inserted below is the
                    // only one in the entry.
                    info.removeChild(i);
                }
                // copy the attributes of the given contextID, except namespace declarations and the uuid
                for (Enumeration e = t.keys(); e.hasMoreElements();)
                {
                    String k = e.nextElement().toString();
                    // Namespace declarations and the uuid are skipped, so the clone keeps this
                    // service's uuid and no duplicate xmlns attributes appear.
                    if (k.equals("xmlns") || k.startsWith("xmlns:") ||
                        k.equals("uuid"))
                    {
                        continue;
                    }
                    String v = t.get(k).toString();
                    newContextID.setAttribute(null, k, v);
                }
            }
            // The rebuilt contextID goes in at child index 2, the slot the original was removed
            // from in the expected element layout.
            info.addChild(2, newContextID);
            info.setAttribute(null, "contextTimestamp",
                "" + System.currentTimeMillis());
            info.refreshSendingTimestamp();

            // Deleting the entry with the same contextID first makes a repeated store replace that
            // entry rather than add a duplicate.
            parentElement.deleteChildWithContextID(newContextID);
            parentElement.addChild(2, info);
            // Handlers get the whole wrapper, so subscribers and queries see all accumulated
            // entries, not only the new one.
            if (supportsSubscription)
            {
                subscriptionHandler.updateContext(parentElement);
            }
            if (supportsQuery)
            {
                queryHandler.updateContext(parentElement);
            }
        } else
        {
            super.updateContext(info);
        }
    }

    public Vector getContextInfo(String query) throws Exception
    {
        if (appending)
        {
            // Throws NullPointerException on a null query.
            query = query.trim();
            if (query.length() != 0)
            {
                // The query is appended directly, so it must start with "/" or a predicate; "/x"
                // becomes "/TMP/x".
                return super.getContextInfo("/" + parentElement.getName() + query);
            }
            else
            {
                return super.getContextInfo("/" + parentElement.getName() + "/*");
            }
        }
        else
        {
            return super.getContextInfo(query);
        }
    }

    public boolean subscribe(String query, String responseURL,
                             SOAPServer.InvocationContext ctx) throws Exception
    {
        if (appending)
        {
            query = query.trim();
            if (query.length() != 0)
            {
                // Same rooting as getContextInfo, so a subscription covers only entries inside the
                // wrapper.
                return super.subscribe("/" + parentElement.getName() + query, responseURL, ctx);
            }
            else
            {
                return super.subscribe("/" + parentElement.getName() + "/*", responseURL, ctx);
            }
        }
        else
        {
            return super.subscribe(query, responseURL, ctx);
        }
    }
}
