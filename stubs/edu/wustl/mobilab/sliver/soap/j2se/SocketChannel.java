/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.j2se.SocketChannel, which no reachable
 * registry serves: one SOAP exchange over a TCP socket, on the client and on the server side.
 * Each side writes one envelope and then shuts its output down, which ends the message.
 */
package edu.wustl.mobilab.sliver.soap.j2se;

import edu.wustl.mobilab.sliver.soap.Channel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.xmlpull.v1.XmlPullParserException;

public class SocketChannel extends Channel {

	private final Socket socket;

	public SocketChannel(Socket socket) {
		this.socket = socket;
	}

	public void sendObject(Object object) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(toEnvelope(object));
		out.flush();
		socket.shutdownOutput();
	}

	public Object receiveObject() throws IOException, XmlPullParserException {
		return fromEnvelope(socket.getInputStream());
	}

	protected void closeImpl() throws IOException {
		socket.close();
	}
}
