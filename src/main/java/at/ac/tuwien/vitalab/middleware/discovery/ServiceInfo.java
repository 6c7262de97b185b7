/*
 * Represents one discovered web service: a host's InfoService, a remote service known by namespace
 * and host id, or a local AWebService. Attributes and operation metadata are fetched lazily from
 * the host's InfoService and cached, and retrievedData records which parts are complete.
 * Availability comes from a refresh timestamp compared with a multiple of the advertisement
 * interval, and each change between available and unavailable is pushed to subscribed
 * IServiceUpdateReceivers. Invocations and one-way messages build a SoapObject with arguments
 * arg0, arg1 and so on, open a Channel chosen from the URL, and then either refresh the entry or
 * mark it inactive depending on the outcome.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;
import at.ac.tuwien.vitalab.middleware.soap.LocalChannel;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;
import at.ac.tuwien.vitalab.middleware.soap.SoapFault;
import at.ac.tuwien.vitalab.middleware.soap.header.RecipientIDHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.SoapHeaders;
import at.ac.tuwien.vitalab.middleware.soap.services.InfoService;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;
import edu.wustl.mobilab.sliver.soap.Channel;
import edu.wustl.mobilab.sliver.soap.MustUnderstandException;
import edu.wustl.mobilab.sliver.soap.j2se.HTTPChannel;
import edu.wustl.mobilab.sliver.soap.j2se.SocketChannel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceInfo
{
  private static Logger logger = LoggerFactory.getLogger(ServiceInfo.class);

  // attribute keys of a service
  public static final String ID = "id";
  public static final String NAMESPACE = "namespace";
  public static final String URL = "url";
  public static final String HOSTID = "hostid";

  /**
   * The entry through which this service's metadata is requested; it is this object for an
   * InfoService entry and the shared local InfoService entry for local services.
   */
  private ServiceInfo infoService = null;
  /**
   * Set when a local InfoService is wrapped; the local-service constructor needs it already set,
   * so the local InfoService must be wrapped before any other local service.
   */
  private static ServiceInfo localInfoService = null;
  /**
   * Non-null exactly for local entries; isLocal, isInactive and getChannel branch on it.
   */
  private AWebService localService = null;

  /**
   * Holds the RETR_ATTS and RETR_OPS markers once attributes or operation names are loaded;
   * nothing here removes them, so each part is loaded at most once per instance.
   */
  private final HashSet retrievedData = new HashSet();
  /**
   * Also the key under which the getServiceInfo result carries the attribute map.
   */
  private static final String RETR_ATTS = "attributes";
  private static final String RETR_OPS = "operationNames";

  // class variables representing a service
  private final Hashtable attributes = new Hashtable();
  /**
   * Besides caching names, this vector is the lock that every operation-data getter takes first.
   */
  private final Vector operationNames = new Vector();
  /**
   * Keyed by operation name: returnTypes holds Strings, paramTypes holds Vectors of Strings, and
   * descriptions holds Hashtables of Strings.
   */
  private final Hashtable returnTypes = new Hashtable();
  private final Hashtable paramTypes = new Hashtable();
  private final Hashtable descriptions = new Hashtable();

  /**
   * Every time when a service is refreshed this timestamp is updated.
   * This value is initialized with 0 so that a service which has not
   * been refreshed yet is recognized as inactive.
   */
  private long lastServiceRefreshTimestamp = 0;
  /**
   * A remote entry turns inactive once interval * 2500 ms pass without a refresh; with an interval
   * of 4 that is 10000 ms.
   */
  private int interval = MiddlewareConfiguration.getAdvertisementInterval();

  private ServiceDB serviceDB;

  /**
   * Starts true, so the refresh in the remote constructors sees no change and sends no
   * notification.
   */
  private boolean lastUpdateAsAvailable = true;

  /**
   * Also serves as the lock for the availability check, so subscription changes and notifications
   * do not interleave.
   */
  private HashSet updateReceivers = new HashSet();

  /**
   * Builds the entry for a host's InfoService with a fixed id and namespace; it acts as its own
   * infoService, so its metadata calls go to itself.
   */
  protected ServiceInfo(String url, String uuid, ServiceDB serviceDB)
  {
    this.serviceDB = serviceDB;
    // Just for the InfoService
    this.infoService = this;
    attributes.put(ServiceInfo.URL, url);
    attributes.put(ServiceInfo.HOSTID, uuid);
    attributes.put(ServiceInfo.ID, "InfoService");
    attributes.put(ServiceInfo.NAMESPACE,
      "http://www.vitalab.tuwien.ac.at/rescue/info/");
    // The timestamp starts at 0, which counts as inactive, so refreshing here makes the new entry
    // usable at once.
    refresh();
  }

  /**
   * Creates a new ServiceInfo from service attributes
   *
   */
  protected ServiceInfo(ServiceInfo infoService, String namespace,
    String uuid, ServiceDB serviceDB)
  {
    // Only the host id and namespace are known here; the id, URL and other attributes are fetched
    // by retrieveAttributes on first access.
    this.serviceDB = serviceDB;
    this.infoService = infoService;
    attributes.put(ServiceInfo.HOSTID, uuid);
    attributes.put(ServiceInfo.NAMESPACE, namespace);
    refresh();
  }

  /**
   * Creates a new ServiceInfo from a local AWebService.
   *
   * @param  localWS
   *           the local service of which a virtual
   *           service will be created.
   */
  protected ServiceInfo(AWebService localWS, ServiceDB serviceDB)
  {
    this.serviceDB = serviceDB;
    localService = localWS;

    // Attributes come straight from the local object and are marked retrieved, so no remote lookup
    // ever runs for them.
    attributes.putAll(
      AttributeRetriever.getAttributes(localWS));
    retrievedData.add(RETR_ATTS);

    // Both the declared operation names and the keys of the operation name mapping are listed as
    // callable names.
    operationNames.addAll(localWS.getOperationNames());
    operationNames.addAll(
      localWS.getOperationNameMapping().keySet());
    retrievedData.add(RETR_OPS);

    if (localWS instanceof InfoService)
      localInfoService = this;

    // If no local InfoService has been wrapped yet, the constructor throws and the entry cannot be
    // used.
    if (localInfoService == null)
      throw new IllegalStateException("No (local) InfoService found.");
    this.infoService = localInfoService;
  }

  /**
   * Two entries are equal when host id and service id match; a non-ServiceInfo argument or a
   * missing attribute gives false. Both getters may trigger a remote attribute retrieval.
   */
  public boolean equals(Object arg0)
  {
    try
    {
      ServiceInfo argInfo = (ServiceInfo) arg0;
      return
        argInfo.getHostId().equals(getHostId())
          && argInfo.getId().equals(getId());
    }
    catch (ClassCastException cce)
    {
      return false;
    }
    catch (MissingServiceAttributeException e)
    {
      return false;
    }
  }

  /**
   * Hashes the same id and host id that equals compares, so equal entries hash alike; -1 is used
   * when either attribute is missing.
   */
  public int hashCode()
  {
    try
    {
      return (getId() + " " + getHostId()).hashCode();
    }
    catch (MissingServiceAttributeException e)
    {
      return -1;
    }
  }

  /**
   * Produces "id@url(hostid)", with "[localhost]" appended for local entries, and falls back to
   * Object.toString if any getter throws.
   */
  public String toString()
  {
    String result = "";
    try
    {
      result = getId() + "@" + getUrl() + "(" + getHostId() + ")";
      if (isLocal())
        result += "[localhost]";
    }
    catch (Exception e)
    {
      result = super.toString();
    }

    return result;
  }

  /**
   * A local entry is inactive once ServiceDB no longer holds its service. A remote entry refreshed
   * at time t with an interval of 4 is still active at t+10000 and inactive at t+10001, and a
   * timestamp of 0 is inactive at any time.
   */
  public boolean isInactive()
  {
    if (localService != null)
      return !serviceDB.hasLocalService(localService);
    else
      return
        System.currentTimeMillis() - lastServiceRefreshTimestamp
          > interval * 2500;
  }

  protected boolean isLocal()
  {
    return localService != null;
  }

  /**
   * Runs from the remote constructors and after each successful call or message; it may fire
   * serviceAvailable if the entry had been inactive.
   */
  protected void refresh()
  {
    lastServiceRefreshTimestamp = System.currentTimeMillis();
    checkAvailabilityUpdates();
  }

  /**
   * A timestamp of 0 makes a remote entry inactive at once; local entries are unaffected because
   * isInactive ignores the timestamp for them.
   */
  protected void setInactive()
  {
    lastServiceRefreshTimestamp = 0;
    checkAvailabilityUpdates();
  }

  /**
   * Fails early before a channel is opened; the message names the service when its id can be read.
   */
  private void checkActivity() throws InactiveServiceException
  {
    if (isInactive())
    {
      try
      {
        throw new InactiveServiceException(
          "Service '" + getId() + "' is inactive.");
      }
      catch (MissingServiceAttributeException e)
      {
        throw new InactiveServiceException("Service is inactive.");
      }
    }
  }


  /**
   * Loads attributes under the attributes lock, first over UDP through ServiceRegistry and then
   * with a SOAP getServiceAttributes call on the InfoService. If both fail, the method returns
   * without setting the marker, so the next access tries again. After a success, ServiceDB
   * re-checks its subscriptions now that the attributes are known.
   */
  private void retrieveAttributes()
  {
    synchronized (attributes)
    {
      if (retrievedData.contains(RETR_ATTS))
        return;
      
      Hashtable atts = null;
      try
      {
        atts = ServiceRegistry.retrieveAttributesViaUDP(
          this.infoService, this.getNamespace());
      }
      catch (Exception e)
      {
        logger.debug("Cannot retrieve attributes via udp: "
          + e.getMessage());

        try
        {
          atts = (Hashtable) infoService.invokeOperation(
            "getServiceAttributes",
            new String[] { getNamespace() }, null);
        }
        catch (Exception e1)
        {
          logger.debug("Cannot retrieve attributes: "
            + e.getMessage());
          return;
        }
      }

      copyMapOfStrings(atts, attributes);
      retrievedData.add(RETR_ATTS);
      serviceDB.checkServiceForSubscriptions(this);
    }
  }

  /**
   * Interns keys and values while copying; a null map or a non-String entry throws, and the
   * callers in _retrieve catch that.
   */
  private void copyMapOfStrings(Hashtable from, Hashtable to)
  {
    for (Enumeration keyEnum = from.keys(); keyEnum.hasMoreElements();)
    {
      String key = ((String) keyEnum.nextElement()).intern();
      String val = ((String) from.get(key)).intern();
      to.put(key, val);
    }
  }

  /**
   * Stores the interned toString of each element, so non-String entries are accepted.
   */
  private void copyListOfString(List from, List to)
  {
    for (Iterator it = from.iterator(); it.hasNext();)
    {
      to.add(it.next().toString().intern());
    }
  }

  /**
   * Returns a copy, so changes made by the caller do not reach the cache.
   */
  public Hashtable getAttributes()
  {
    retrieveAttributes();
    return new Hashtable(attributes);
  }

  /**
   * Returns the value of the given attribute. If the attribute is not
   * known yet, the attributes of the service are retrieved first.
   */
  public String getAttribute(String key)
  {
    // Once RETR_ATTS is set, retrieveAttributes returns at once, so asking for an attribute the
    // service lacks costs no further remote calls.
    if (!attributes.containsKey(key))
      retrieveAttributes();

    return (String) attributes.get(key);
  }

  public String getNamespace() throws MissingServiceAttributeException
  {
    return getAttributeValue(NAMESPACE);
  }

  /**
   * For a local entry, the local container's URL takes precedence; if it cannot be obtained, the
   * stored attribute is used.
   */
  public String getUrl() throws MissingServiceAttributeException
  {
    if (isLocal())
    {
      try
      {
        ServiceContainer local =
          ServiceContainer.getLocalServiceContainer();
        return local.getServiceURL();
      }
      catch (Exception e) { }
    }
    return getAttributeValue(URL);
  }

  public String getHost()
    throws MissingServiceAttributeException, MalformedURLException
  {
    String url = getUrl();
    int endOfProtocol = url.indexOf("://");
    if (endOfProtocol != -1)
      url = "http" + url.substring(endOfProtocol);
    URL tmpURL = new URL(url);
    return tmpURL.getHost();
  }

  public int getSOAPPort()
    throws MissingServiceAttributeException, MalformedURLException
  {
    String url = getUrl();
    int endOfProtocol = url.indexOf("://");
    if (endOfProtocol != -1)
      url = "http" + url.substring(endOfProtocol);
    URL tmpURL = new URL(url);
    // java.net.URL returns -1 when the URL names no port.
    return tmpURL.getPort();
  }

  public int getUDPCommandPort()
    throws MissingServiceAttributeException, MalformedURLException
  {
    // the port for receiving commands is always the soap port -1
    String url = getUrl();
    int endOfProtocol = url.indexOf("://");
    if (endOfProtocol != -1)
      url = "http" + url.substring(endOfProtocol);
    URL tmpURL = new URL(url);
    int port = tmpURL.getPort();
    // For example, a SOAP port of 8080 gives 8079; a URL without a port gives -1 - 1 = -2.
    return port - 1;
  }

  protected void updateUrl(String url)
  {
    // getUrl of a local entry still prefers the container URL over this value.
    attributes.put(URL, url);
  }

  public String getId() throws MissingServiceAttributeException
  {
    return getAttributeValue(ID);
  }

  /**
   * <p>Returns the id of the host on which this service runs.</p>
   * <p>If the id contains a ':', it gets replaced by a '.'.</p>
   *
   */
  public String getHostId()
    throws MissingServiceAttributeException
  {
    String result = getAttributeValue(HOSTID);
    if (result != null)
      result = result.replace(':', '.');
    return result;
  }

  /**
   * Returns -1 for inactive, 0 for local, otherwise the hop count from ServiceDB, or -2 if that
   * lookup or the host id fails.
   */
  public int getHopsToHost()
  {
    if (isInactive())
      return -1;

    if (isLocal())
      return 0;
    else
    {
      try
      {
        return serviceDB.getHopsToHost(getHostId());
      }
      catch (Exception iae)
      {
        // the number of hops is not available
        return -2;
      }
    }
  }

  /**
   * Turns a missing attribute into MissingServiceAttributeException, so callers never get null
   * from the getters built on it.
   */
  private String getAttributeValue(String attribName)
    throws MissingServiceAttributeException
  {
    String result = getAttribute(attribName);
    if (result == null)
      throw new MissingServiceAttributeException(
        "Attribute '" + attribName + "' unknown.");
    else
      return result;
  }

  public Channel getChannel()
    throws IOException, InactiveServiceException,
           MissingServiceAttributeException
  {
    // throw an exception, if we can foresee that we will
    // get no response...
    checkActivity();

    String url = getUrl();

    Channel channel = null;
    if (isLocal())
      channel = new LocalChannel();
    else if (url.startsWith("socket://"))
    {
      URL tmpURL = new URL("http"+url.substring(6));
      // Connects immediately, so a refused or unreachable host surfaces here as an IOException.
      Socket socket =
        new Socket(tmpURL.getHost(), tmpURL.getPort());
      channel = new SocketChannel(socket);
    }
    else
    {
      if (!url.startsWith("http://"))
        logger.warning("Unknown protocol '" + url + "'. "
          + "Assuming 'http'.");

      HttpURLConnection connection =
        (HttpURLConnection) new URL(url+"/").openConnection();
      channel = new HTTPChannel(connection, getNamespace());
    }

    RecipientIDHeader toHeader =
      new RecipientIDHeader(getHostId());
    channel.getOutgoingHeaderElements().addHeader(toHeader);

    return channel;
  }

  /**
   * All five locks are held across the remote call, so every other metadata access waits until it
   * returns.
   */
  private void retrieveAllInfo()
    throws UnknownHostException, IOException, XmlPullParserException,
           MustUnderstandException, ClassCastException,
           InactiveServiceException, MissingServiceAttributeException,
           ClassNotFoundException
  {
    // These locks are always taken in this order; the getters of operation data lock
    // operationNames first.
    synchronized (operationNames)
    {
      synchronized (returnTypes)
      {
        synchronized (paramTypes)
        {
          synchronized (attributes)
          {
            synchronized (descriptions)
            {
              _retrieve();
            }
          }
        }
      }
    }
  }

  /**
   * Fetches everything in one getServiceInfo call. The result maps "attributes" to the attribute
   * table and each "op.<name>" key to a table with "return", "params" and "description".
   * Per-operation entries overwrite cached ones, while attributes and names are only taken if not
   * yet loaded.
   */
  private void _retrieve()
    throws UnknownHostException, IOException, XmlPullParserException,
           MustUnderstandException, ClassCastException,
           InactiveServiceException, MissingServiceAttributeException,
           ClassNotFoundException
  {
    Hashtable result = (Hashtable) infoService.invokeOperation(
      "getServiceInfo", new String[] {getNamespace()}, null);

    // add attributes
    Hashtable atts = (Hashtable) result.get(RETR_ATTS);
    if (atts != null)
    {
      if (!retrievedData.contains(RETR_ATTS))
      {
        copyMapOfStrings(atts, attributes);
        retrievedData.add(RETR_ATTS);
        serviceDB.checkServiceForSubscriptions(this);
      }
    }

    // and operations
    Enumeration keyEnum = result.keys();
    Vector opNames = new Vector();
    while (keyEnum.hasMoreElements())
    {
      String key = keyEnum.nextElement().toString();
      if (key.startsWith("op.")) // it is an operation info (starts with 'op.')
      {
        Hashtable descriptions = (Hashtable) result.get(key);
        // For example, the key "op.getTime" yields the operation name "getTime".
        String operationName = key.substring(3).intern();
        opNames.add(operationName);

        // add return type, if possible
        try
        {
          // A missing "return" entry makes toString throw; the catch below then leaves no return
          // type cached for that operation.
          String returnTypeResp =
            descriptions.get("return").toString();
          if (returnTypeResp != null)
            returnTypes.put(operationName, returnTypeResp.intern());
          else
            returnTypes.put(operationName, returnTypeResp);
        }
        catch (Exception ignored) { }

        // add parametertypes, if possible
        try
        {
          Vector paramTypesResp = new Vector();
          // A missing or non-Vector "params" entry throws and leaves no parameter types cached for
          // that operation.
          copyListOfString((Vector) descriptions.get("params"), paramTypesResp);
          paramTypes.put(operationName, paramTypesResp);
        }
        catch (Exception ignored) { }

        // and description, if possible
        try
        {
          Hashtable descResp = new Hashtable();
          // A missing "description" entry throws inside the copy, so no description is cached for
          // that operation.
          copyMapOfStrings(
            (Hashtable) descriptions.get("description"), descResp);
          if (descResp == null)
            descResp = new Hashtable();
          this.descriptions.put(operationName, descResp);
        }
        catch (Exception ignored) { }
      }
    }

    // Names from the response are adopted only the first time; later responses refresh
    // per-operation data only.
    if (!retrievedData.contains(RETR_OPS))
    {
      operationNames.addAll(opNames);
      retrievedData.add(RETR_OPS);
    }
  }

  /**
   * Returns the cached Vector itself, not a copy. It tries the combined retrieval first and falls
   * back to getServiceOperations; if the fallback also fails, its exception propagates and
   * RETR_OPS stays unset.
   */
  public Vector getOperationnames()
    throws UnknownHostException, IOException, XmlPullParserException,
           MustUnderstandException, ClassCastException,
           InactiveServiceException, MissingServiceAttributeException
  {
    synchronized (operationNames)
    {
      if (retrievedData.contains(RETR_OPS))
        return operationNames;

      try
      {
        retrieveAllInfo();
      }
      catch (Exception e)
      {
        // e.getMessage() maybe 'null'
        e.printStackTrace();
        // Failures are logged and swallowed so that the single-purpose fallback call below still
        // runs.
        logger.debug("Cannot retrieve service info: " + e.getMessage());
      }

      if (retrievedData.contains(RETR_OPS))
        return operationNames;

      Vector result = (Vector) infoService.invokeOperation(
        "getServiceOperations", new String[]{getNamespace()}, null);
      copyListOfString(result, operationNames);

      retrievedData.add(RETR_OPS);

      return operationNames;
    }
  }

  /**
   * Checks the cache, then the combined retrieval, then a getServiceOperationReturnType call, and
   * caches the last result for later lookups.
   */
  public String getReturnType(String operationName)
    throws UnknownHostException, IOException, XmlPullParserException,
           MustUnderstandException, ClassNotFoundException,
           InactiveServiceException, MissingServiceAttributeException
  {
    synchronized (operationNames)
    {
      if (returnTypes.containsKey(operationName))
        return (String) returnTypes.get(operationName);

      try
      {
        retrieveAllInfo();
      }
      catch (Exception e)
      {
        logger.debug("Cannot retrieve service info: " + e.getMessage());
      }

      if (returnTypes.containsKey(operationName))
        return (String) returnTypes.get(operationName);

      Object response = infoService.invokeOperation(
        "getServiceOperationReturnType",
        new String[] {getNamespace(), operationName },
        null);
      String result = response.toString().intern();
      returnTypes.put(operationName, result);

      return result;
    }
  }

  /**
   * Follows the same cache, combined retrieval and fallback order; the returned Vector is the
   * cached instance.
   */
  public Vector getParameterTypes(String operationName)
    throws UnknownHostException, IOException, XmlPullParserException,
           MustUnderstandException, ClassNotFoundException,
           InactiveServiceException, MissingServiceAttributeException
  {
    synchronized (operationNames)
    {
      if (paramTypes.containsKey(operationName))
        return (Vector) paramTypes.get(operationName);

      try
      {
        retrieveAllInfo();
      }
      catch (Exception e)
      {
        logger.debug("Cannot retrieve service info: " + e.getMessage());
      }

      if (paramTypes.containsKey(operationName))
        return (Vector) paramTypes.get(operationName);

      Vector response = (Vector) infoService.invokeOperation(
        "getServiceOperationParameterTypes",
        new String[] {getNamespace(), operationName}, null);
      Vector iResponse = new Vector();
      copyListOfString(response, iResponse);
      paramTypes.put(operationName, iResponse);

      return iResponse;
    }
  }

  /**
   * Follows the same order; the fallback response is copied into an interned Hashtable, which is
   * then cached and returned.
   */
  public Hashtable getDescription(String operationName)
    throws UnknownHostException, IOException, XmlPullParserException,
           MustUnderstandException, InactiveServiceException,
           MissingServiceAttributeException
  {
    synchronized (operationNames)
    {
      if (descriptions.containsKey(operationName))
        return (Hashtable) descriptions.get(operationName);

      try
      {
        retrieveAllInfo();
      }
      catch (Exception e)
      {
        logger.debug("Cannot retrieve service info: " + e.getMessage());
      }

      if (descriptions.containsKey(operationName))
        return (Hashtable) descriptions.get(operationName);

      Hashtable response = (Hashtable) infoService.invokeOperation(
        "getServiceOperationDescription",
        new String[] {getNamespace(), operationName }, null);

      Hashtable iResponse = new Hashtable();
      copyMapOfStrings(response, iResponse);
      descriptions.put(operationName, iResponse);

      return iResponse;
    }
  }

  /**
   * Primitive names map to their wrapper classes, e.g. "int" gives Integer. Other names are loaded
   * with Class.forName.
   */
  public static Class nameToClass(String name)
    throws ClassNotFoundException
  {
    // Matching is exact: names such as "Integer" or "int[]" go to Class.forName, which needs a
    // fully qualified or binary name.
    if ("byte".equals(name))
      return Byte.class;
    else if ("short".equals(name))
      return Short.class;
    else if ("int".equals(name))
      return Integer.class;
    else if ("long".equals(name))
      return Long.class;
    else if ("float".equals(name))
      return Float.class;
    else if ("double".equals(name))
      return Double.class;
    else if ("char".equals(name))
      return Character.class;
    else if ("boolean".equals(name))
      return Boolean.class;
    else
      return Class.forName(name);
  }

  /******************************************************
   * Subscription management                            *
   ******************************************************/
  public void subscribeToAvailabilityUpdates(IServiceUpdateReceiver rec)
  {
    // The set ignores duplicate subscriptions, and it is the same lock that the availability check
    // holds.
    synchronized (updateReceivers)
    {
      updateReceivers.add(rec);
    }
  }

  public void unsubscribeFromAvailabilityUpdates(IServiceUpdateReceiver rec)
  {
    synchronized (updateReceivers)
    {
      updateReceivers.remove(rec);
    }
  }

  /**
   * Notifies only on a change from the last reported state. Within this class it runs only from
   * refresh and setInactive, so a remote service that just times out is reported unavailable only
   * when one of them or another caller runs this check.
   */
  protected void checkAvailabilityUpdates()
  {
    synchronized (updateReceivers)
    {
      boolean currentAvailability = !isInactive();
      if (currentAvailability != lastUpdateAsAvailable)
      {
        lastUpdateAsAvailable = currentAvailability;
        // Callbacks run while the receiver set is locked; they iterate over a copy, so a callback
        // may subscribe or unsubscribe.
        for (Iterator iter = new HashSet(updateReceivers).iterator(); iter.hasNext(); )
        {
          IServiceUpdateReceiver rec = (IServiceUpdateReceiver) iter.next();
          if (currentAvailability)
            rec.serviceAvailable(this);
          else
            rec.serviceUnavailable(this);
        }
      }
    }
  }


  /******************************************************
   * Invocation methods                                 *
   ******************************************************/
  public Object invokeOperation(String operationName, Object[] parameters,
    ICallbackReceiver callbackReceiver)
    throws IOException, XmlPullParserException, MustUnderstandException,
           InactiveServiceException, MissingServiceAttributeException
  {
    // Passes no extra headers.
    return invokeOperation(operationName, parameters, callbackReceiver, null);
  }

  public Object invokeOperation(String operationName, Object[] parameters,
    ICallbackReceiver callbackReceiver, SoapHeaders headers)
    throws IOException, XmlPullParserException, MustUnderstandException,
           InactiveServiceException, MissingServiceAttributeException
  {
    // Arguments are named by position, e.g. {"x", 5} becomes arg0="x" and arg1=5.
    SoapObject soapObject = new SoapObject(
      getNamespace(), operationName);

    for (int i = 0; i < parameters.length; i++)
      soapObject.addProperty("arg" + i, parameters[i]);

    return invokeOperation(soapObject, callbackReceiver, headers);
  }

  public Object invokeOperation(String operationName,
    KvmSerializable parameter, ICallbackReceiver callbackReceiver)
    throws IOException, XmlPullParserException, MustUnderstandException,
           InactiveServiceException, MissingServiceAttributeException
  {
    return invokeOperation(operationName, parameter, callbackReceiver, null);
  }

  public Object invokeOperation(String operationName,
    KvmSerializable parameter, ICallbackReceiver callbackReceiver,
    SoapHeaders headers)
    throws IOException, XmlPullParserException, MustUnderstandException,
           InactiveServiceException, MissingServiceAttributeException
  {
    SoapObject soapObject = new SoapObject(
      getNamespace(), operationName);

    // Copies the properties of the serializable object in index order as arg0, arg1 and so on.
    for (int i = 0; i < parameter.getPropertyCount(); i++)
      soapObject.addProperty("arg" + i, parameter.getProperty(i));

    return invokeOperation(soapObject, callbackReceiver, headers);
  }

  public Object invokeOperation(SoapObject soapObject,
    ICallbackReceiver callbackReceiver)
    throws IOException, XmlPullParserException, MustUnderstandException,
           InactiveServiceException, MissingServiceAttributeException
  {
   return invokeOperation(soapObject, callbackReceiver, null);
  }

  /**
   * A non-null callbackReceiver selects callAsync instead of a blocking call. Success resets the
   * timeout; any IOException other than a SoapFault marks the entry inactive before it is
   * rethrown, since a fault still means the service answered.
   */
  public Object invokeOperation(SoapObject soapObject,
    ICallbackReceiver callbackReceiver, SoapHeaders headers)
    throws IOException, XmlPullParserException, MustUnderstandException,
           InactiveServiceException, MissingServiceAttributeException
  {
    Channel channel = null;
    try
    {
      channel = getChannel();
      channel.getOutgoingHeaderElements().addHeaders(headers);

      Object result = null;
      if (callbackReceiver != null)
        result = channel.callAsync(soapObject, callbackReceiver);
      else
        result = channel.call(soapObject);

      refresh(); // reset timeout
      return result;
    }
    catch (IOException ioe)
    {
      // only set inactive, if there is no SoapFault
      if (!(ioe instanceof SoapFault))
        setInactive();
      throw ioe;
    }
    finally
    {
      // Close errors are ignored so they cannot replace the result or the original exception.
      if (channel != null)
        try { channel.close(); } catch (IOException ignored) { }
    }
  }


  /******************************************************
   * Message sending methods                            *
   ******************************************************/
  public void sendMessage(String messageName, Object[] parameters)
    throws IOException, InactiveServiceException,
           MissingServiceAttributeException
  {
    // Passes no extra headers.
    sendMessage(messageName, parameters, null);
  }

  public void sendMessage(String messageName, Object[] parameters,
    SoapHeaders headers)
    throws IOException, InactiveServiceException,
           MissingServiceAttributeException
  {
    SoapObject soapObject = new SoapObject(
      getNamespace(), messageName);

    for (int i = 0; i < parameters.length; i++)
      soapObject.addProperty("arg" + i, parameters[i]);

    sendMessage_(soapObject, headers);
  }

  public void sendMessage(String messageName, KvmSerializable message)
    throws IOException, InactiveServiceException,
           MissingServiceAttributeException
  {
    sendMessage(messageName, message, null);
  }

  public void sendMessage(String messageName, KvmSerializable message,
    SoapHeaders headers)
    throws IOException, InactiveServiceException,
           MissingServiceAttributeException
  {
    SoapObject soapObject = new SoapObject(
      getNamespace(), messageName);

    for (int i = 0; i < message.getPropertyCount(); i++)
      soapObject.addProperty("arg" + i, message.getProperty(i));

    sendMessage_(soapObject, headers);
  }

  public void sendMessage(SoapObject soapObject)
    throws IOException, InactiveServiceException,
           MissingServiceAttributeException
  {
    sendMessage_(soapObject, null);
  }

  /**
   * Sends one-way with sendObject and no reply, with the same refresh on success, inactive marking
   * for non-fault IOExceptions, and channel closing as invokeOperation.
   */
  public void sendMessage_(SoapObject message, SoapHeaders headers)
    throws InactiveServiceException,
           MissingServiceAttributeException,
           IOException
  {
    Channel channel = null;
    try
    {
      channel = getChannel();
      channel.getOutgoingHeaderElements().addHeaders(headers);
      channel.sendObject(message);

      refresh(); // reset timeout
    }
    catch (IOException ioe)
    {
      // only set inactive, if there is no SoapFault
      if (!(ioe instanceof SoapFault))
        setInactive();
      throw ioe;
    }
    finally
    {
      if (channel != null)
        try { channel.close(); } catch (IOException ignored) { }
    }
  }
}
