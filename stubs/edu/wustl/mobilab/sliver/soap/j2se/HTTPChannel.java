/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.j2se.HTTPChannel, which no reachable registry
 * serves: the client side of one SOAP call over HTTP.
 */
package edu.wustl.mobilab.sliver.soap.j2se;

import edu.wustl.mobilab.sliver.soap.Channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParserException;

public class HTTPChannel extends Channel {

	private final HttpURLConnection connection;
	private final String soapAction;

	public HTTPChannel(HttpURLConnection connection, String soapAction) {
		this.connection = connection;
		this.soapAction = soapAction;
	}

	/**
	 * Posts the envelope; the answer is read by receiveObject.
	 */
	public void sendObject(Object object) throws IOException {
		byte[] envelope = toEnvelope(object);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setFixedLengthStreamingMode(envelope.length);
		OutputStream out = connection.getOutputStream();
		out.write(envelope);
		out.close();
		connection.getResponseCode();
	}

	public Object receiveObject() throws IOException, XmlPullParserException {
		InputStream in = connection.getResponseCode() >= 400
				? connection.getErrorStream() : connection.getInputStream();
		if (in == null)
			throw new IOException("HTTP " + connection.getResponseCode() + " without a SOAP answer.");
		try {
			return fromEnvelope(in);
		} finally {
			in.close();
		}
	}

	protected void closeImpl() {
		connection.disconnect();
	}
}
