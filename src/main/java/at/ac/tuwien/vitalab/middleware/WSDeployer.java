/*
 * Command-line client that sends one SOAP deploy or undeploy request to the local middleware. main
 * picks the operation from the first argument and builds the message in the configured deployment
 * namespace. It then opens a channel with getChannel, makes one call and closes it. main must set
 * confDeploymentNS before getChannel runs, because the HTTP channel is built with it. Fewer than
 * two arguments or an unknown operation prints usage and exits with status 1.
 */
package at.ac.tuwien.vitalab.middleware;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;
import edu.wustl.mobilab.sliver.soap.Channel;
import edu.wustl.mobilab.sliver.soap.j2se.HTTPChannel;
import edu.wustl.mobilab.sliver.soap.j2se.SocketChannel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class WSDeployer {
	
	private static Logger logger = LoggerFactory.getLogger(WSDeployer.class);

	private static String confDeploymentNS;
	
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			printUsage();
			System.exit(1);
		}
		
		SoapObject deploy_msg = null;
		// Kept in a static field so getChannel can hand the same namespace to the HTTP channel.
		confDeploymentNS = MiddlewareConfiguration.getSoapDeploymentNS();

		if ("deploy".equals(args[0])) {
			deploy_msg = new SoapObject(confDeploymentNS, "deploy");
			deploy_msg.addProperty("className", args[1]);
			Vector jarPaths = new Vector();
			// Arguments from index 2 on are jar paths, so "deploy Foo a.jar b.jar" yields [a.jar,
			// b.jar]; with only a class name the vector is sent empty.
			for (int i = 2; i < args.length; i++)
				jarPaths.add(args[i]);
			deploy_msg.addProperty("jarPaths", jarPaths);
		}
		else if ("undeploy".equals(args[0])) {
	
			deploy_msg = new SoapObject(confDeploymentNS, "undeploy");
			deploy_msg.addProperty("className", args[1]);
		}
		else {
			printUsage();
			System.exit(1);
		}

		Channel channel = getChannel();
		
		channel.call(deploy_msg);
		channel.close();
	}

	private static Channel getChannel() throws IOException {
		int confPort = MiddlewareConfiguration.getSoapPort();
		String confTransport = MiddlewareConfiguration.getSoapTransportType();
		String myIP = MiddlewareConfiguration.getIP();
		
		Channel channel = null;
		
		// The match ignores case, so "Socket" also selects a raw socket; any other value falls
		// through to HTTP.
		if (confTransport.toLowerCase().equals("socket")) {
			Socket socket = new Socket(myIP, confPort);
			channel = new SocketChannel(socket);
		} else {
			String confServicePath = MiddlewareConfiguration.getHttpServicePath();
			HttpURLConnection connection = (HttpURLConnection)
					new URL("http://" + myIP + ":" + confPort + confServicePath + "/").openConnection();
			channel = new HTTPChannel(connection, confDeploymentNS);
		}
		
		return channel;
	}

	private static void printUsage() {
		System.err.println("usage: " + WSDeployer.class.getName() + " deploy <classname> [jarfile ...]");
		System.err.println("or   : " + WSDeployer.class.getName() + " undeploy <namespace>");
	}
}
