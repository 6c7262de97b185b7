/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.Channel, which no reachable registry serves:
 * one SOAP exchange, its outgoing headers (the project's SoapHeaders) and the headers received.
 */
package edu.wustl.mobilab.sliver.soap;

import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.discovery.ICallbackReceiver;
import at.ac.tuwien.vitalab.middleware.soap.SoapResponse;
import at.ac.tuwien.vitalab.middleware.soap.header.AsyncCallHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.MessageIDHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.SoapHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Channel {

	protected SoapHeaders outgoingHeaderElements = new SoapHeaders();

	protected Element[] incomingXMLHeaders = new Element[0];

	public SoapHeaders getOutgoingHeaderElements() {
		return outgoingHeaderElements;
	}

	public Element[] getIncomingXMLHeaders() {
		return incomingXMLHeaders;
	}

	/**
	 * Sends the request and returns the result: the value inside the operation's response, or the
	 * response itself when it holds none.
	 *
	 * @throws at.ac.tuwien.vitalab.middleware.soap.SoapFault when the answer is a fault
	 */
	public Object call(Object request)
			throws IOException, XmlPullParserException, MustUnderstandException {
		sendObject(request);
		return receiveObject();
	}

	/**
	 * Sends the request as an asynchronous call: the service answers at once, and its result
	 * reaches the receiver later through this host's CallbackService.
	 *
	 * @return the message ID under which the receiver gets the result
	 */
	public Object callAsync(Object request, ICallbackReceiver receiver)
			throws IOException, XmlPullParserException, MustUnderstandException {
		outgoingHeaderElements.addHeader(new AsyncCallHeader());
		String messageID = ((MessageIDHeader) outgoingHeaderElements.getHeader(
				"MessageID", SoapHeaders.WSA_NAMESPACE)).getMessageID();
		Middleware.getCallbackService().register(messageID, receiver);
		call(request);
		return messageID;
	}

	public abstract void sendObject(Object object) throws IOException;

	public abstract Object receiveObject()
			throws IOException, XmlPullParserException, MustUnderstandException;

	public final void close() throws IOException {
		closeImpl();
	}

	protected abstract void closeImpl() throws IOException;

	/**
	 * The object and the outgoing headers as a SOAP envelope.
	 */
	protected byte[] toEnvelope(Object object) throws IOException {
		SoapSerializationEnvelope envelope = Serialization.newEnvelope();
		envelope.headerOut = (Element[]) outgoingHeaderElements.toXMLElements().toArray(new Element[0]);
		envelope.bodyOut = object;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(new OutputStreamWriter(bytes, "UTF-8"));
		serializer.startDocument("UTF-8", null);
		envelope.write(serializer);
		serializer.endDocument();
		return bytes.toByteArray();
	}

	/**
	 * Reads an envelope, keeps its headers as the incoming ones and returns what call returns for
	 * its body.
	 */
	protected Object fromEnvelope(InputStream in)
			throws IOException, XmlPullParserException {
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new InputStreamReader(in, "UTF-8"));
		SoapSerializationEnvelope envelope = Serialization.newEnvelope();
		envelope.parse(parser);
		incomingXMLHeaders = envelope.headerIn;
		SoapResponse.checkForFault(envelope.bodyIn);
		return SoapResponse.retrieveResultObject(envelope.bodyIn);
	}
}
