package at.ac.tuwien.vitalab.middleware;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This is the abstract base class of all WebServices within Middleware.
 * WebServices are SOAP services which can be available for
 * remote clients. They can be deployed in the Middleware SOAP service.
 * AWebService contains the essential data, which identify a web service, i.e.,
 * the service ID (name) and its namespace.
 * AWebService is abstract, but can be used to derive additional WebService
 * classes which can be deployed within Middleware.
 */
public abstract class AWebService
{
    /**
     * The configuration of this AWebservice.
     */
    protected Properties configuration = new Properties();

    /**
     * The class loader for getting configuration data from class path.
     */
    private ClassLoader loader = null;

    /**
     * The logger of this service.
     */
    protected Logger logger;

    /**
     * Stores, whether this service is published by the directory service or not.
     */
    protected boolean published = true;
    
    /**
     * The name of this AWebService.
     * Names must not contain blanks or other invalid URI characters.
     */
    private String serviceID;

    /**
     * The namespace of this AWebService. Namespaces must not contain
     * blanks or other invalid URI characters.
     */
    private String serviceNamespace;

    /**
     * Creates a new web service by assigning the service ID and namespace.
     *
     * @param serviceID        the (unique) name of this service
     * @param serviceNamespace the (globally unique) namespace of this service
     */
    public AWebService(String serviceID, String serviceNamespace)
    {

        // The logger comes first so subclasses get a logger named after their concrete class, even
        // if the null check below throws.
        this.logger = LoggerFactory.getLogger(this.getClass());
        
        // Both values identify the service at deployment, so null is rejected at once instead of
        // failing later.
        if (serviceID == null || serviceNamespace == null)
        {
            throw new NullPointerException(
                "Service name and namespace cannot be null.");
        }
        this.serviceID = serviceID;
        this.serviceNamespace = serviceNamespace;
    }

    /**
     * Gets the service ID of this service.
     *
     * @return the service ID of this service.
     */
    public final String getServiceID()
    {
        return serviceID;
    }

    /**
     * Gets the namespace of this service.
     *
     * @return the namespace of this service.
     */
    public final String getServiceNamespace()
    {
        return serviceNamespace;
    }

    /**
     * Additional attributes of this WebService.
     *
     * @return Attributes with attribute name as key and content as string.
     */
    public abstract Hashtable getAttributes();

    /**
     * This method is called, when the service is deployed on
     * a service container.
     */
    public void onDeploy()
    {
    }

    /**
     * This method is called, when the service is undeployed from
     * a service container.
     */
    public void onUndeploy()
    {
    }

    /**
     * This method returns all operation names of this AWebService.
     *
     * @return a Collection of strings, where each entry denotes an operation name.
     */
    public abstract Collection getOperationNames();

    /**
     * Gets a mapping of operation names. This is required to implement overload SOAP operations,
     * i.e. operations with the same name but different signatures.
     * The keys of the
     * returned Hashtable denote the real operation name, and the corresponding value identifies
     * a name to be used for registration. By default, the mapping is empty.
     *
     * @return a Map with real method names as keys, and operation names as values.
     */
    public Hashtable getOperationNameMapping()
    {
        // A new table on each call, so callers may change it without affecting the service.
        return new Hashtable();
    }

    /**
     * Gets the description of an operation of this service.
     *
     * @param operationName the name of the operation to get the description for.
     * @return the parameters and their data types of the specific operation.
     *         Parameters are stored with names as keys an their corresponding data types as values.
     */
    public abstract Hashtable getOperationDescription(
        String operationName);

    /**
     * Gets the name of the service configuration file. Services
     * without service configuration return null.
     *
     * @return the name of the service configuration file.
     */
    public abstract String getConfigurationRessourceName();

    /**
     * Sets the class loader used for reading the service configuration
     * from the class path.
     *
     * @param loader the class loader which is able to read
     *               resources of this service.
     */
    public final void setClassLoader(ClassLoader loader)
    {
        this.loader = loader;
    }

    /**
     * Loads the configuration of this service. Could be used by any service.
     *
     * @return <code>true</code> if the configuration of this service has been
     *         read, <code>false</code> otherwise.
     * @throws FileNotFoundException if configuration file could not be found.
     * @throws IOException         if any other exception occurred while reading
     *                               the configuration.
     */
    protected final boolean readConfiguration() throws
        FileNotFoundException
        ,
        IOException
    {

        // Null means the service needs no configuration; this is not an error.
        String ressourceName = getConfigurationRessourceName();

        if (ressourceName == null) // no config needed
        {
            return false;
        }

        // if no class loader available, use the default class loader
        if (loader == null)
        {
            // Falls back to the thread's context class loader when setClassLoader was never
            // called.
            loader = Thread.currentThread().getContextClassLoader();
        }

        // search for resource, either as file, or relative in class path
        File configFile = new File(ressourceName);
        InputStream configStream = null;

        // if config file exists and is readable, load it
        if (configFile.exists() && configFile.canRead() &&
            configFile.isFile())
        {
            // A readable regular file on disk is tried before the class path, so a local file
            // overrides a bundled resource of the same name.
            configStream = new FileInputStream(configFile);
        }
        else
        {
            // maybe it is a relative file in class path
            configStream = loader.getResourceAsStream(ressourceName);
        }

        // A missing resource is logged and reported as false, not thrown, so the service can run
        // on defaults.
        if (configStream == null)
        {
            logger.warning("Cannot read configuration '" +
                ressourceName + "' of service '" +
                getServiceID() + ".'");
            return false;
        }

        // read the configuration
        try {
            configuration.load(configStream);
        } finally {
            configStream.close();
        }

        return true;
    }
    
    /**
     * Defaults to true; set before deployment to keep the service out of the directory.
     */
    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }
}
