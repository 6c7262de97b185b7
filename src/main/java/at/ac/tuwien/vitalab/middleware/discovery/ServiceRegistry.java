/*
 * Discovers web services over UDP multicast and answers queries about this host's services. One
 * registry instance per process joins a fixed multicast group on two sockets: one receives
 * advertisements, the other receives commands. A shared Timer multicasts this host's UUID,
 * container URL, instance ID and status serial, and periodically asks every known service to check
 * its availability. Remote advertisements are fed into the ServiceDB, and attribute or status
 * requests are answered with a single reply datagram. The static retrieve helpers query a remote
 * host directly. publish and unpublish raise a flag under the registry's monitor so that the next
 * timer tick advertises at once.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.MiddlewareConfiguration;
import at.ac.tuwien.vitalab.middleware.soap.ServiceContainer;
import at.ac.tuwien.vitalab.middleware.soap.services.InfoService;
import at.ac.tuwien.vitalab.middleware.util.Base64;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ServiceRegistry {

    private static Logger logger = LoggerFactory.getLogger(ServiceRegistry.class);

    private int interval;
    private Timer timer;

    private static RegistryTask registryTask        = null;
    private static AvailabilityUpdateTask updateTask = null;
    private static ServiceRegistry   localRegistry  = null;

    private InfoService infoService;

    private static String ip      = MiddlewareConfiguration.getIP();
    private static int    advPort = MiddlewareConfiguration.getAdvertisementPort();
    /**
     * The command port is one below the SOAP port; for example, a SOAP port of 8080 gives 8079.
     * Remote callers reach it through ServiceInfo.getUDPCommandPort.
     */
    private static int    cmdPort = MiddlewareConfiguration.getSoapPort() - 1;

    private InetAddress mcastAddr           = null;
    private ServiceDB   serviceDB           = null;
    private UDPReceiverThread advReceiverThread = null;
    private UDPReceiverThread cmdReceiverThread = null;

    /**
     * Guarded by the registry's monitor: publish and unpublish set it, and RegistryTask reads and
     * clears it.
     */
    private Boolean doAdvertisment = Boolean.FALSE;
    /**
     * The initial -1 makes the first interval check in RegistryTask see a huge elapsed time, so
     * the first tick always advertises.
     */
    private long    lastAdvSentTS  = -1;
    /**
     * Stays -1 until a remote advertisement arrives, which keeps the received-time clause of the
     * interval test switched off.
     */
    private long    lastAdvRcvdTS  = -1;
    /**
     * Serial carried by the last advertisement built, used to decide whether the single latest
     * change can be appended.
     */
    private int     lastAdvSerial  = -1;

    private static final String CMD_ADVERTISE     = "advertise";
    private static final String CMD_GETATTRIBUTES = "getAttrib";
    private static final String CMD_GETSTATUS     = "getStatus";
    private static final String CMD_IFUUID        = "ifUUID";

    /**
     * Size of the buffer for a command reply; replies longer than this are replaced with an error
     * before sending.
     */
    private static final int MAX_UDP_SIZE = 8 * 1024;

    /**
     * Both sockets bind to the configured IP and join the group before any thread starts. The
     * database, interval and info service are also assigned before the threads start, so incoming
     * requests never see them unset.
     */
    protected ServiceRegistry(InfoService infoService) throws IOException {

        mcastAddr = InetAddress.getByName("239.255.255.253");

        // Setup advertisement listener
        InetSocketAddress advAddr      = new InetSocketAddress(ip, advPort);
        MulticastSocket   advRecvSocket = null;
        advRecvSocket = new MulticastSocket(advAddr);
        MulticastSocket   cmdRecvSocket = null;
        try {
            advRecvSocket.joinGroup(mcastAddr);
            advRecvSocket.setTimeToLive(MiddlewareConfiguration.getAdvertisementTTL());
            this.advReceiverThread  = new UDPReceiverThread(advRecvSocket);

            // Setup command listener
            InetSocketAddress cmdAddr      = new InetSocketAddress(ip, cmdPort);
            cmdRecvSocket = new MulticastSocket(cmdAddr);
            cmdRecvSocket.joinGroup(mcastAddr);
            cmdRecvSocket.setTimeToLive(MiddlewareConfiguration.getAdvertisementTTL());
            this.cmdReceiverThread  = new UDPReceiverThread(cmdRecvSocket);
        } catch(IOException e) {
            // If joining or creating the command socket fails, every socket opened so far is
            // closed before the error propagates.
            advRecvSocket.close();
            if(cmdRecvSocket!=null)
                cmdRecvSocket.close();
            throw e;
        }

        // Create service data base
        this.serviceDB = new ServiceDB();

        // Set repeat interval
        interval = MiddlewareConfiguration.getAdvertisementInterval();

        // Set the info service
        this.infoService = infoService;

        // Start the receiver threads
        this.advReceiverThread.start();
        this.cmdReceiverThread.start();

    }

    /**
     * Add locally available service to service registry.
     *
     * @param ws a web service container for the service that should be publicly
     * available
     */
    public void publish(AWebService ws) {

        // Services not marked as published are ignored and never reach the database or the info
        // service.
        if(!ws.isPublished()) return;

        synchronized(this) {
            this.serviceDB.addLocalService(ws);
            this.infoService.registerService(ws);
            this.doAdvertisment = Boolean.TRUE;
        }

    }

    /**
     * Remove a locally available service from the service registry.
     *
     * @param ws a web service container for the service that needs to be removed
     */
    public void unpublish(AWebService ws) {
        synchronized(this) {
            this.serviceDB.deleteLocalService(ws);
            // The local database entry is removed before this check, so an unknown service is
            // still deleted but does not trigger an advertisement.
            if(!this.infoService.unregisterService(ws))
                return;

            this.doAdvertisment = Boolean.TRUE;
        }
    }

    /**
     * Generate a list of the status changes between two serials.
     *
     * @return the added entries after "+" and the removed entries after "-"
     */
    private String serializeStatusChanges(int fromSerial, int toSerial) {

        // Builds an empty string when nothing changed; for example, added [a, b] and removed [c]
        // give "+ a b - c ".
        String result="";

        // The returned vector holds the added entries at index 0 and the removed entries at index
        // 1.
        Vector plusAndMinus = this.infoService.getStatusChanges(fromSerial, toSerial);

        Vector plus  = (Vector)plusAndMinus.get(0);
        Vector minus = (Vector)plusAndMinus.get(1);

        if( !plus.isEmpty() ) {
            result += "+ ";
            for(Iterator plusIter = plus.iterator(); plusIter.hasNext();)
                result += plusIter.next() + " ";
        }

        if( !minus.isEmpty() ) {
            result += "- ";
            for(Iterator minusIter = minus.iterator(); minusIter.hasNext();)
                result += minusIter.next() + " ";
        }

        return result;
    }

    /**
     * Retrieve changes in the service availability via making an UDP Call.
     */
    protected static void retrieveChangesViaUDP(ServiceInfo service, String fromSerial, String toSerial, Collection added, Collection removed)
    throws IOException, InactiveServiceException, MissingServiceAttributeException {

        // Builds a request such as "getStatus 3 5", which sendAndReceive then prefixes with the
        // target host's UUID.
        String msg = CMD_GETSTATUS + " " + fromSerial + " " + toSerial;

        String data = sendAndReceive(service, msg);

        // A reply like "OK + a - c " is parsed by skipping "OK" and then routing each token into
        // added or removed according to the last marker seen. Tokens that appear before any marker
        // go into a throwaway set. Any OK reply refreshes the service.
        if(data.startsWith("OK ")) {
            service.refresh();
            // A bare "OK " means no changes were reported, so there is nothing to parse.
            if(data.length() <= 3) return;
            StringTokenizer tokens = new StringTokenizer(data);

            tokens.nextToken();
            Collection current = new HashSet();

            while(tokens.hasMoreTokens()) {

                String s = tokens.nextToken();

                if("+".equals(s)) {
                    current = added;
                    continue;
                }

                if("-".equals(s)) {
                    current = removed;
                    continue;
                }

                current.add(s);
            }
            return;
        }

        // Any other reply, such as "Error: Mismatching host UUID.", surfaces as an IOException
        // carrying the reply text.
        throw new IOException(data);

    }

    /**
     * Reload attributes from the service via making an UDP Call.
     */
    protected static Hashtable retrieveAttributesViaUDP(ServiceInfo service, String namespace)
    throws IOException, InactiveServiceException, MissingServiceAttributeException {

        String msg = CMD_GETATTRIBUTES + " " + namespace;

        String data = sendAndReceive(service, msg);

        if(data.startsWith("OK ")) {
            service.refresh();
            // Strips the "OK " prefix so that only the attribute tokens are decoded.
            return deserializeAttributes(data.substring(3));
        }

        throw new IOException(data);
    }

    /**
     * Sends one datagram from a fresh local socket and waits for one reply on the same socket. The
     * configured timeout is in seconds, hence the multiplication by 1000. A missing reply ends in
     * a SocketTimeoutException, which is an IOException, and the socket is closed in every case.
     */
    private static String sendAndReceive(ServiceInfo service, String msg)
    throws IOException, MissingServiceAttributeException {

        // The UUID prefix makes the receiving host answer only if it really is the intended host.
        msg = CMD_IFUUID + " " + service.getHostId() + " " + msg;

        DatagramSocket socket = new DatagramSocket();
        try {
            DatagramPacket packetOut = new DatagramPacket(msg.getBytes(), msg.length(),
                    InetAddress.getByName(service.getHost()),
                    service.getUDPCommandPort());

            socket.setSoTimeout(MiddlewareConfiguration.getAdvertisementUDPTimeout() * 1000);
            socket.send(packetOut);

            byte[] bytes = new byte[MAX_UDP_SIZE];

            DatagramPacket packetIn = new DatagramPacket(bytes,bytes.length);
            socket.receive(packetIn);

            return new String(packetIn.getData(),0,packetIn.getLength());
        } finally {
            socket.close();
        }
    }

    /**
     * Each whitespace-separated token is either "key=value" or "key#base64value", and whichever
     * separator comes first decides the form. For example, "a=b#c" gives key a with value "b#c",
     * while "a#YmM=" decodes the text after '#'. A token with neither separator throws
     * IllegalArgumentException, and a repeated key keeps its last value.
     */
    private static Hashtable deserializeAttributes(String attStr) {

        StringTokenizer tokens = new StringTokenizer(attStr);
        Hashtable result = new Hashtable();

        while(tokens.hasMoreTokens()) {
            String att = tokens.nextToken();

            int posOfHash = att.indexOf('#');
            int posOfEquals = att.indexOf('=');

            String key = null;
            String value = null;

            if(posOfHash!=-1  &&
                    (posOfEquals==-1 || (posOfEquals>posOfHash) )) {

                key = att.substring(0,posOfHash);
                value = new String(Base64.decode(att.substring(posOfHash+1)));

            } else if(posOfEquals!=-1  &&
                    (posOfHash==-1 || (posOfHash>posOfEquals) )) {

                key = att.substring(0,posOfEquals);
                value = att.substring(posOfEquals+1);
            } else {
                throw new IllegalArgumentException("Invalid attribute '" + att + "'");
            }

            result.put(key,value);
        }

        return result;
    }

    /**
     * Values containing whitespace would be split by the receiver's StringTokenizer, so they are
     * Base64-encoded behind '#'; other values are sent as "key=value". Keys are written unchanged,
     * and pairs follow the Hashtable's enumeration order with a trailing space.
     */
    private static String serializeAttributes(Hashtable atts) {
        Enumeration keyEnum = atts.keys();

        String result ="";

        while(keyEnum.hasMoreElements()) {
            String key = keyEnum.nextElement().toString();
            String value = atts.get(key).toString();

            if( value.indexOf(' ')==-1
                    && value.indexOf('\t')==-1
                    && value.indexOf('\n')==-1
                    && value.indexOf('\r')==-1
                    && value.indexOf('\f')==-1) {

                result+=key+"="+value+" ";
            } else {
                result+=key+"#"+Base64.encodeBytes(value.getBytes(),8)+" ";
            }
        }

        return result;
    }

    /**
     * Produces "hostUUID serviceURL instanceID serial", optionally followed by the last status
     * change. Callers hold the registry's monitor, which keeps lastAdvSerial consistent with the
     * flag handling.
     */
    private String buildAdvertisementString(boolean appendLastChange) {

        ServiceContainer container = ServiceContainer.getLocalServiceContainer();

        if(container==null)
            throw new IllegalStateException("Service container not initialized.");

        String hostID = MiddlewareConfiguration.getHostUUID();

        int serialNr = this.infoService.getSerial();

        String msg = hostID + " " + container.getServiceURL() + " "
                + this.infoService.getInstanceID() + " " + serialNr;

        // The change is appended only when exactly one change happened since the last
        // advertisement. For example, a last serial of 4 and a current serial of 5 appends it,
        // while 4 and 7 omits it, leaving receivers to fetch the full delta.
        if(appendLastChange && lastAdvSerial==(serialNr-1)) {
            msg += " " + this.infoService.getLastStatusChange();
        }

        // Updated even when no change was appended, so the next comparison starts from this
        // serial.
        lastAdvSerial = serialNr;

        return msg;
    }

    /**
     * Creates the registry only once; later calls return the existing one. Both tasks share one
     * Timer thread: advertising starts after 3 s and availability checks start immediately, and
     * each repeats every second.
     */
    public static synchronized ServiceRegistry startLocalServiceRegistry(InfoService infoService)
    throws IOException {

        if(localRegistry==null){

            localRegistry = new ServiceRegistry(infoService);

            localRegistry.timer = new Timer();
            registryTask  = localRegistry.new RegistryTask();
            localRegistry.timer.scheduleAtFixedRate( registryTask, 3000, 1000);

            updateTask = localRegistry.new AvailabilityUpdateTask();
            localRegistry.timer.scheduleAtFixedRate(updateTask,0,1000);

        }

        return localRegistry;
    }

    public static synchronized void closeLocalServiceRegistry() {

        if(localRegistry!=null) {
            // Cancelling stops future runs, and the direct call below then makes one last attempt.
            // That attempt sends only if the flag is set or the interval test passes.
            localRegistry.timer.cancel();

            // Update the registry one last time
            registryTask.run();

            // Leave some time to answer pending commands
            try { Thread.sleep(3000); } catch(InterruptedException e) {}
            localRegistry.advReceiverThread.shutdown();
            localRegistry.cmdReceiverThread.shutdown();

            // Clearing the singleton lets a later start call create a fresh registry.
            localRegistry = null;
        }
    }

    /**
     * Get a local registry or return null if there is none.
     *
     * @return local registry object
     */
    public static synchronized ServiceRegistry getLocalServiceRegistry() {
        return localRegistry;
    }

    /**
     * Get the service database.
     */
    public ServiceDB getServiceDataBase() {
        return serviceDB;
    }

    private class RegistryTask extends TimerTask {

        public void run() {

            String msg=null;

            // If locally any event raised the thread should send
            // advertisement asap.
            synchronized(ServiceRegistry.this) {

                // A pending local change is sent on the next tick and may include the latest
                // change; clearing the flag in the same locked block means no change signalled
                // meanwhile is lost.
                if(doAdvertisment.booleanValue()) {
                    msg = buildAdvertisementString(true);
                    doAdvertisment=Boolean.FALSE;

                } else {

                    // Advertise again once the interval has passed since an
                    // advertisement was sent or since one was received, if any was.
                    if (    (interval <= Math.round((System.currentTimeMillis()
                                                     - lastAdvSentTS)/1000.0))
                            ||  (lastAdvRcvdTS != -1 && interval <= Math.round((System.currentTimeMillis()
                                                     - lastAdvRcvdTS) / 1000.0)))
                    {
                        // With an interval of 30, a last send 29.6 s ago rounds to 30 and
                        // qualifies. Periodic advertisements never carry the last change.
                        msg = buildAdvertisementString(false);
                    }
                }
            }

            if(msg==null)
                return;

            // Receivers dispatch on this leading command word.
            msg = CMD_ADVERTISE+ " " + msg;

            DatagramPacket packet = new DatagramPacket(msg.getBytes(),msg.length(),
                    mcastAddr,advPort);

            // Subscriptions of local services are checked only on ticks that actually send an
            // advertisement.
            serviceDB.checkLocalServicesForSubscriptions();

            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.send(packet);
                // The timestamp moves only after a successful send, so a failed send is retried on
                // the next tick.
                lastAdvSentTS = System.currentTimeMillis();
            } catch (IOException e) {
                logger.debug("Cannot send advertisment: " + e.getMessage());
            } finally {
                if(socket!=null && !socket.isClosed())
                    socket.close();
            }

        }

    }

    /**
     * Runs one blocking receive loop per socket, turning each datagram into tokens for
     * processRequest.
     */
    private class UDPReceiverThread extends Thread {

        public UDPReceiverThread(DatagramSocket socket) {
            this.socket = socket;
        }

        DatagramSocket socket = null;
        private boolean running = true;

        public void run() {

            while(running) {

                // The buffer allows incoming datagrams of up to 8320 bytes; anything longer is cut
                // off by the socket.
                byte[] bytes = new byte[MAX_UDP_SIZE + 128];

                DatagramPacket packet = new DatagramPacket(bytes,bytes.length);
                String request = null;

                try {
                    socket.receive(packet);

                    request = new String(packet.getData(),0,packet.getLength());

                    StringTokenizer tokens = new StringTokenizer(request);

                    processRequest(tokens,packet);

                } catch (IOException e) {
                    // After shutdown closes the socket, the resulting exception is expected and is
                    // not logged.
                    if(running)
                        logger.debug("Error while receiving UDP data: " + e.getMessage());
                } catch (Exception ex) {
                    if(running)
                        logger.debug("Received invalid UDP data '" + request + "'");
                }
            }
        }

        private void processRequest(StringTokenizer requestTokens,
                DatagramPacket requestPacket) throws IOException {

            String response = null;

            final String instanceID, serial, uuid, url, updateStr;

            String command = requestTokens.nextToken();

            // Strips the UUID prefix and dispatches the rest recursively. The inner call sends its
            // own reply, leaving this call's response null so that no second reply goes out.
            if(CMD_IFUUID.equals(command)) {
                uuid    = requestTokens.nextToken();

                if(uuid.equals(MiddlewareConfiguration.getHostUUID())) {
                    processRequest(requestTokens,requestPacket);
                } else {
                    response = "Error: Mismatching host UUID.";
                }

            } else if(CMD_ADVERTISE.equals(command)) {

                uuid         = requestTokens.nextToken();
                url          = requestTokens.nextToken();
                instanceID   = requestTokens.nextToken();
                serial       = requestTokens.nextToken();

                String tmpUpdateStr=null;

                try {
                    // The fifth token, the last status change, is optional and present only in
                    // flag-triggered advertisements.
                    tmpUpdateStr = requestTokens.nextToken();
                } catch(NoSuchElementException e) {
                    // No changes
                }

                updateStr    = tmpUpdateStr;

                // Advertisements carrying this host's own UUID are ignored, so only other hosts
                // update the database.
                if(!MiddlewareConfiguration.getHostUUID().equals(uuid)) {

                    /*
                     * We have an update from a remote host, update the
                     * availability information.
                     */
                    lastAdvRcvdTS = System.currentTimeMillis();

                    // The database update runs on a new thread per advertisement so that the
                    // receive loop keeps draining the socket.
                    new Thread() {
                        public void run() {
                            serviceDB.updateFromHost(instanceID,serial,uuid,url, updateStr);
                        }}.start();
                }

            } else if(CMD_GETATTRIBUTES.equals(command)) {

                String namespace = requestTokens.nextToken();

                try {
                    Hashtable atts  = infoService.getServiceAttributes(namespace);
                    response = "OK " + serializeAttributes(atts);
                } catch(Exception e) {
                    response = "Error: " + e.getMessage();
                }
            } else if(CMD_GETSTATUS.equals(command)) {

                try {

                    // Without serials the range defaults to 0 to 0; a lone fromSerial makes the
                    // second nextToken throw, which yields an error reply.
                    int fromSerial=0,toSerial=0;

                    if(requestTokens.hasMoreTokens()) {
                        fromSerial = Integer.parseInt(requestTokens.nextToken());
                        toSerial   = Integer.parseInt(requestTokens.nextToken());
                    }

                    response = "OK " + serializeStatusChanges(fromSerial, toSerial);
                } catch(Exception e) {
                    e.printStackTrace();
                    response = "Error: " + e.getMessage();
                }
            }


            // Advertisements leave the response null and are never answered.
            if(response!=null) {

                if(response.length() > MAX_UDP_SIZE) {
                    response ="Error: Response too large for UDP.";
                }

                byte[] responseBytes = response.getBytes();

                // The reply goes from a new ephemeral socket to the sender's address and port,
                // which is the socket sendAndReceive is blocked on.
                DatagramSocket socket = new DatagramSocket();
                DatagramPacket responsePacket = new DatagramPacket(responseBytes,
                        responseBytes.length,
                        requestPacket.getAddress(),
                        requestPacket.getPort());

                try {
                    socket.send(responsePacket);
                } finally {
                    socket.close();
                }
            }
        }

        /**
         * running is cleared first so that the exception raised by closing the socket, which
         * unblocks receive, is not logged.
         */
        public void shutdown() {
            running = false;
            this.interrupt();
            socket.close();
        }
    }

    /**
     * Runs every second from the start and asks each service known to the database to check its
     * availability.
     */
    private class AvailabilityUpdateTask extends TimerTask {

        public void run() {
            Collection services = serviceDB.getAllServices();
            for(Iterator serviceIter = services.iterator(); serviceIter.hasNext(); ) {
                ServiceInfo service = (ServiceInfo) serviceIter.next();
                service.checkAvailabilityUpdates();
            }
        }
    }

}
