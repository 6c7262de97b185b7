package at.ac.tuwien.vitalab.middleware;

import at.ac.tuwien.vitalab.middleware.util.Configuration;

import com.eaio.uuid.UUID;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This configuration class holds the Middleware configuration. If a
 * configuration entry is not set, the default configuration parameter is used.
 *
 */
public class MiddlewareConfiguration
{

    /**
     * Cached after the first call; it is not synchronized, so concurrent first calls may each
     * create a UUID.
     */
    private static String hostUUID = null;

    private static Logger logger = LoggerFactory.getLogger(
        MiddlewareConfiguration.class);

    /**
     * The system property "middleware.config" wins over the default path; setConfigurationFile
     * replaces this instance later.
     */
    private static Configuration config = new Configuration(
        System.getProperty("middleware.config", "conf/middleware.conf"));

    /**
     * The port where to listen for incoming SOAP calls.
     */
    private static final String CONFIGNAME_SOAPPORT = "soap.port";

    /**
     * The transport layer for SOAP.
     */
    private static final String CONFIGNAME_TRANSPORT = "soap.transport";

    /**
     * The namespace of the deployment service of Middleware.
     */
    private static final String CONFIGNAME_DEPLOYMENT_NS =  "soap.deployment_namespace";

    /**
     * The path of services in HTTP SOAP messages
     */
    private static final String CONFIGNAME_SERVICEPATH =  "http.servicepath";

    /**
     * The port where UDP advertisement packets are sent and received.
     */
    private static final String CONFIGNAME_ADVPORT = "adv.port";

    /**
     * The interval how often advertisements are sent.
     */
    private static final String CONFIGNAME_ADVINTERVAL =
        "adv.interval";

    /**
     * The timeout of UDP packets for advertisements and searches.
     */
    private static final String CONFIGNAME_ADVUDPTIMEOUT =
        "adv.udptimeout";
    
    /**
     * The TTL for IP datagrams for advertisements and searches.
     */
    private static final String CONFIGNAME_ADVTTL = "adv.ttl";
    
    /**
     * The IP of the host where Middleware is running.
     */
    private static final String CONFIGNAME_LOCALIP = "net.ip";

    public static final String TRANSPORT_SOCKET = "socket";
    public static final String TRANSPORT_JETTY = "jetty";
    
    private static final Integer DEFAULT_SOAPPORT = new Integer(8080);
    private static final String DEFAULT_TRANSPORT = TRANSPORT_JETTY;
    private static final String DEFAULT_SERVICEPATH = "/services";
    private static final String DEFAULT_DEPLOYMENT_NS =
        "http://www.vitalab.tuwien.ac.at/workpad/soap/deployment";
    private static final Integer DEFAULT_ADVPORT = new Integer(1427);
    private static final Integer DEFAULT_ADVINTERVAL = new Integer(5);
    private static final Integer DEFAULT_ADVUDPTIMEOUT = new Integer(2);
    private static final Integer DEFAULT_ADVTTL = new Integer(4);
    
    public static void setConfigurationFile(String confFile) {
        config = new Configuration(confFile);
    }
    
    public static String getSoapTransportType()
    {
        String result = (String)config.getValue(CONFIGNAME_TRANSPORT,
            String.class,
            DEFAULT_TRANSPORT);
        // Matching ignores case, but the value is returned as written, so "Jetty" comes back
        // unchanged.
        if (!result.toLowerCase().equals(TRANSPORT_JETTY) &&
            !result.toLowerCase().equals(TRANSPORT_SOCKET))
        {
            logger.warning("Configuration entry '" + CONFIGNAME_TRANSPORT +
                "' must be either '" +
                TRANSPORT_JETTY + "' or '" + TRANSPORT_SOCKET +
                "'. Assuming '" +
                TRANSPORT_JETTY + "'.");
            // An invalid value is overwritten in the configuration, so the warning shows only
            // once.
            config.saveCorrectedValue(CONFIGNAME_TRANSPORT,
                String.class,
                TRANSPORT_JETTY);
            return TRANSPORT_JETTY;
        }
        else
        {
            return result;
        }
    }

    public static String getSoapDeploymentNS()
    {
        return (String)config.getValue(CONFIGNAME_DEPLOYMENT_NS,
            String.class,
            DEFAULT_DEPLOYMENT_NS);
    }
    
    public static String getHttpServicePath()
    {
        return (String)config.getValue(CONFIGNAME_SERVICEPATH,
            String.class,
            DEFAULT_SERVICEPATH);
    }
    
    
    /**
     * Returns the port where SOAP messages should be received.
     *
     * @return the port of SOAP messages.
     */
    public static int getSoapPort()
    {
        int result = ((Integer)config.getValue(CONFIGNAME_SOAPPORT,
            Integer.class,
            DEFAULT_SOAPPORT)).intValue();
        // The valid TCP port range; 0 and negative values are treated as misconfiguration.
        if (result < 1 || result > 65535)
        {
            logger.warning("Configuration entry '" +
                CONFIGNAME_SOAPPORT +
                "' must be between 1 and 65535. Assuming default port " +
                DEFAULT_SOAPPORT + ".");
            // Writes the default back to the configuration so later reads skip this branch.
            config.saveCorrectedValue(CONFIGNAME_SOAPPORT,
                Integer.class,
                DEFAULT_SOAPPORT);
            return DEFAULT_SOAPPORT.intValue();
        }
        else
        {
            return result;
        }
    }

    /**
     * Gets the port for advertisements. Also queries are sent using this port.
     *
     * @return the port for advertisements and queries.
     */
    public static int getAdvertisementPort()
    {
        int result = ((Integer)config.getValue(CONFIGNAME_ADVPORT,
            Integer.class, DEFAULT_ADVPORT)).intValue();
        if (result < 1 || result > 65535)
        {
            logger.warning("Configuration entry '" +
                CONFIGNAME_ADVPORT +
                "' must be between 1 and 65535. Assuming default port " +
                DEFAULT_ADVPORT + ".");
            config.saveCorrectedValue(CONFIGNAME_ADVPORT,
                Integer.class,
                DEFAULT_ADVPORT);
            return DEFAULT_ADVPORT.intValue();
        }
        else
        {
            return result;
        }
    }

    /**
     * Gets the interval of sending advertisement messages. Must be more than
     * 0 and 60 or less. If this parameter is not set, the default interval
     * is assumed.
     *
     * @return the interval for sending advertisements.
     */
    public static int getAdvertisementInterval()
    {
        int result = ((Integer)config.getValue(
            CONFIGNAME_ADVINTERVAL,
            Integer.class,
            DEFAULT_ADVINTERVAL)).intValue();
        // Values outside 1 to 60 fall back to 5; for example 0 or 120 both give 5.
        if (result < 1 || result > 60)
        {
            logger.warning("Configuration entry '" +
                CONFIGNAME_ADVINTERVAL +
                "' must be between 1 and 60. " +
                "Assuming default interval " + DEFAULT_ADVINTERVAL + ".");
            config.saveCorrectedValue(CONFIGNAME_ADVINTERVAL,
                Integer.class,
                DEFAULT_ADVINTERVAL);
            return DEFAULT_ADVINTERVAL.intValue();
        }
        else
        {
            return result;
        }
    }

    /**
     * Gets the timeout of UDP datagrams for advertisements and searches. Must be more than
     * 0 and 5 or less. If this parameter is not set, the default timeout
     * is assumed.
     *
     * @return the timeout of UDP datagrams for advertisements and searches.
     */
    public static int getAdvertisementUDPTimeout()
    {
        int result = ((Integer)config.getValue(
            CONFIGNAME_ADVUDPTIMEOUT,
            Integer.class,
            DEFAULT_ADVUDPTIMEOUT)).intValue();
        // Values outside 1 to 5 fall back to 2.
        if (result < 1 || result > 5)
        {
            logger.warning("Configuration entry '" +
                CONFIGNAME_ADVUDPTIMEOUT +
                "' must be between 1 and 5. " +
                "Assuming default timeout " + DEFAULT_ADVUDPTIMEOUT + ".");
            config.saveCorrectedValue(CONFIGNAME_ADVUDPTIMEOUT,
                Integer.class,
                DEFAULT_ADVUDPTIMEOUT);
            return DEFAULT_ADVUDPTIMEOUT.intValue();
        }
        else
        {
            return result;
        }        
    }    

    /**
     * Gets the TTL value of IP datagrams for advertisements and searches. Must be more than
     * 0 and 64 or less. If this parameter is not set, the default TTL
     * is assumed.
     *
     * @return the TTL value of IP datagrams for advertisements and searches.
     */
    public static int getAdvertisementTTL()
    {
        int result = ((Integer)config.getValue(
            CONFIGNAME_ADVTTL,
            Integer.class,
            DEFAULT_ADVTTL)).intValue();
        // Values outside 1 to 64 fall back to 4.
        if (result < 1 || result > 64)
        {
            logger.warning("Configuration entry '" +
                CONFIGNAME_ADVTTL +
                "' must be between 1 and 64. " +
                "Assuming default ttl " + DEFAULT_ADVTTL + ".");
            config.saveCorrectedValue(CONFIGNAME_ADVTTL,
                Integer.class,
                DEFAULT_ADVTTL);
            return DEFAULT_ADVTTL.intValue();
        }
        else
        {
            return result;
        }        
    }

    /**
     * Gets the IP of the host. The configured value could either be an IP or a host name.
     *
     * @return the IP of the host.
     */
    public static String getIP()
    {
        try
        {
            // No default is passed, so an unset entry is null and falls through to the local host
            // address.
            String result = (String) config.getValue(CONFIGNAME_LOCALIP,
                String.class);
            if (result == null)
            {
                return InetAddress.getLocalHost().getHostAddress();
            }
            else
            {
                // Accepts either a literal IP or a host name, resolved here to an address.
                return InetAddress.getByName(result).getHostAddress();
            }
        }
        catch (UnknownHostException e)
        {
            // An unresolvable name is replaced by the loopback address and that fallback is saved.
            String result = "127.0.0.1";
            config.saveCorrectedValue(CONFIGNAME_LOCALIP,
                String.class,
                "127.0.0.1");
            logger.warning("Configuration entry '" +
                CONFIGNAME_LOCALIP + "' is not a valid IP. " +
                "Assuming default IP " + result + ".");
            return result;
        }
    }

    /**
     * Gets the UUID which is unique for every single host.
     * The returned identifier is always the same as long as middleware uses the same configuration
     * directory as before. The UUID is saved to a file in the middleware configuration directory and reused.
     * @return the UUID which uniquely identifies this host.
     */
    public static String getHostUUID() {
        
        if (hostUUID != null) {
            return hostUUID;
        }
        
        //get configuration directory to store host UUID there
        File configFile = new File(config.getConfigurationFileName());
        // Null parent means a bare file name, which resolves "host.uuid" in the working directory.
        File configDir = configFile.getParentFile();
        File uuidFile = new File(configDir, "host.uuid");
        FileInputStream fis = null;
        try {
            //try reading the existing file
            fis = new FileInputStream(uuidFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String input = reader.readLine();
            // An empty file gives null here and leads to a new UUID that overwrites the file.
            if (input != null) {
                hostUUID = input;
                return hostUUID;
            }
        } catch (FileNotFoundException ex) {
        //ok, file does not exist
        // hostUUID not needs to be set in this case
        } catch (IOException ex) {
            logger.warning("Cannot read host UUID file '" + uuidFile.getAbsolutePath() + "': " + ex.getMessage());
            // hostUUID not needs to be set in this case
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
        
        //now create a new UUID and write it to the UUID file
        hostUUID = new UUID().toString();
        try {                        
            // Redundant with FileOutputStream, which creates the file; harmless when it already
            // exists.
            if (!uuidFile.exists()) 
                uuidFile.createNewFile();
            
            // Overwrites any existing content, such as an empty or unreadable file.
            FileOutputStream fos = new FileOutputStream(uuidFile);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write(hostUUID);                        
            writer.close();
            fos.close();
        } catch (IOException ex) {
            //this is of course very bad, but we cannot fix it
            logger.error("Cannot save host UUID to file '" + uuidFile.getAbsolutePath() + "': " + ex.getMessage());
        }
        
        //return the new host UUID
        return hostUUID;
    }
}
