package at.ac.tuwien.vitalab.middleware;

import at.ac.tuwien.vitalab.middleware.discovery.ServiceDB;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceRegistry;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;
import at.ac.tuwien.vitalab.middleware.soap.services.CallbackService;
import at.ac.tuwien.vitalab.middleware.soap.services.DeploymentService;
import at.ac.tuwien.vitalab.middleware.soap.services.InfoService;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This class is the central class for starting Middleware. It starts necessary services and
 * initiates all other necessary classes correctly. Furthermore, it gives access to the
 * most important services and data of Middleware.
 */
public class Middleware
{

    private static Logger logger = LoggerFactory.getLogger(Middleware.class);

    private static CallbackService callbackService = null;
    private static InfoService infoService = null;
    private static DeploymentService deploymentService = null;
    public static final String NAMESPACE = "http://www.vitalab.tuwien.ac.at/rescue/";
    private static boolean running = false;
    
    /**
     * Sets the configuration file of the middleware. Per default, the
     * System Property "middleware.config" is checked first
     * to find a configuration file, and then the default configuration
     * file "conf/middleware.conf" is used.
     * @param fileName the name of the configuration file.
     */
    public static void setConfigurationFileName(String fileName) {
        MiddlewareConfiguration.setConfigurationFile(fileName);
    }
    
    /**
     * Start the Middleware. After calling this method, Middleware is
     * ready for serving incoming requests.
     *
     * @throws Exception if Middleware cannot be started.
     */
    public static synchronized void start() throws Exception
    {
        //If middleware is running, we must not start it again
        if (running) {
            return;
        }
        
        // Set before startup so that stop() in the failure path below does not return early and
        // tears down whatever was started.
        running = true;
        
        try
        {
            //create callback service
            callbackService = new CallbackService();
            //create info service
            infoService = new InfoService();
            //create deployment service
            deploymentService = new DeploymentService();
            
            //start service container
            ServiceContainer.startLocalServiceContainer();

            // start service registry
            ServiceRegistry.startLocalServiceRegistry(infoService);

            //register transient services: information service, callback service, deployment service
            deploymentService.deployTransientWS(infoService);
            // The built-in services are deployed before the persistent ones, which need the
            // local InfoService to be published.
            deploymentService.deployTransientWS(callbackService);
            deploymentService.deployTransientWS(deploymentService);

            //register persistent services already registered at the deployment service
            deploymentService.redeployPersistentServices();

            logger.info("Middleware has been successfully started.");
        }
        catch (Exception e)
        {
            logger.error("Middleware could not be started. Aborting.");

            try
            {
                // Rollback may hit null services if creation failed; any error here is dropped so
                // the original cause is rethrown.
                stop();
            }
            catch (Exception ee)
            {
                //ignore it - stopping middleware is only best effort.
            }
            
            throw e;
        }
    }

    /**
     * Shuts down Middleware. This method undeploys all services and closes
     * the service registry and the service container.
     *
     * @throws Exception if Middleware could not be correctly shut down.
     */
    public static synchronized void stop() throws Exception
    {
        if (!running) {
            return;
        }
        
        // Cleared first so a repeated stop() call is a no-op, even if a later step throws.
        running = false;
        
        //undeploy deployment service
        deploymentService.undeployWS(deploymentService);
        //undeploy callback service
        deploymentService.undeployWS(callbackService);
        //undeploy info service
        deploymentService.undeployWS(infoService);
        
        //undeploy all remaining services non-persistently
        deploymentService.undeployAllServices();

        // and close the service registry
        ServiceRegistry.closeLocalServiceRegistry();

        // close the service container
        ServiceContainer.closeLocalServiceContainer();

        logger.info("Middleware has been successfully shut down.");
    }

    /**
     * Deploys a WebService in this Middleware instance. WebServices can be removed
     * using undeployService().
     * This method can only be used after the Middleware service
     * has been started.
     *
     * @param ws the WebService to be deployed.
     */
    public static synchronized void deployService(AWebService ws)
    {
        // Throws NullPointerException if start() has never been called, since deploymentService is
        // still null.
        deploymentService.deployTransientWS(ws);
    }

    /**
     * Undeploys a service from this Middleware instance.
     *
     * @param ws the WebService to undeploy
     */
    public static synchronized void undeployService(AWebService ws)
    {
        deploymentService.undeployWS(ws);
    }

    /**
     * Returns the service database of this Middleware instance. 
     *
     * @return the ServiceDB object of this Middleware instance.
     * @throws IllegalStateException if Middleware is not running.
     */
    public static synchronized ServiceDB getServiceDatabase()
    {
        ServiceRegistry localRegistry = ServiceRegistry.getLocalServiceRegistry();
        // A null local registry is the sign that Middleware is not running.
        if (localRegistry == null) {
            throw new IllegalStateException("Middleware is not running.");
        }
        return localRegistry.getServiceDataBase();
    }

    /**
     * Returns the common WebService which performs SOAP callbacks.
     *
     * @return the CallbackService of the local Middleware instance.
     */
    public static CallbackService getCallbackService()
    {
        return callbackService;
    }

    /**
     * Gets the InfoService instance of this Middleware instance.
     * @return the InfoService object of this Middleware instance.
     */
    public static InfoService getInfoService() {
        return infoService;
    }

    /**
     * Returns the DeploymentService object, which manages the services
     * of this Middleware instance.
     * @return the DeploymentService object of this Middleware instance.
     */
    public static DeploymentService getDeploymentService() {
        return deploymentService;
    }
    
    /**
     * Starts Middleware from the command line and stops it when "exit" is entered.
     */
    public static void main(String[] args)
    {
        try
        {
            start();

            // wait for user input
            BufferedReader reader = new BufferedReader(new
                InputStreamReader(System.in));
            String inputLine = null;
            while ((inputLine = reader.readLine()) != null)
            {
                // Comparison ignores case; end of input also leads to shutdown.
                if ("exit".equals(inputLine.toLowerCase()))
                {
                    break;
                }
            }

            stop();
            // Explicit exit, because non-daemon service threads could otherwise keep the JVM
            // alive.
            System.exit(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
