/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.j2se.SocketTransport, which no reachable
 * registry serves: accepts TCP connections and serves one SOAP request on each.
 */
package edu.wustl.mobilab.sliver.soap.j2se;

import edu.wustl.mobilab.sliver.soap.SOAPServer;
import edu.wustl.mobilab.sliver.soap.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketTransport implements Transport {

	private final InetSocketAddress address;
	private ServerSocket serverSocket;

	public SocketTransport(String ip, int port) {
		address = new InetSocketAddress(ip, port);
	}

	public void start(final SOAPServer server) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(address);
		Thread acceptor = new Thread("SocketTransport " + address) {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread() {
							public void run() {
								server.newConnection(new SocketChannel(socket));
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}
}
