/*
 * Connects a client and a service in the same process without a network transport. The client's
 * sendObject copies the request into a list shared by both sides and hands a paired service-side
 * channel to the local SOAP server on a new thread. Both sides share two semaphores in swapped
 * roles, so each receiveObject blocks until the other side's sendObject releases it, then reads
 * the list's last element. A client must call sendObject before receiveObject, because sending
 * creates the pairing.
 */
package at.ac.tuwien.vitalab.middleware.soap;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import edu.wustl.mobilab.sliver.soap.Channel;
import edu.wustl.mobilab.sliver.soap.Fault;
import edu.wustl.mobilab.sliver.soap.MustUnderstandException;
import edu.wustl.mobilab.sliver.soap.Serialization;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class implements a soap communication channel using java locking and
 * concurrency objects.
 */
public class LocalChannel extends Channel {

	/**
	 * Holds the message in transit; each send clears it first, so it has one element when read.
	 */
	private List data = new Vector();

	/**
	 * Released by this side after it sends a message.
	 */
	private Semaphore requestSem = new Semaphore(0);

	/**
	 * Acquired by receiveObject; createServiceSide swaps the two semaphores, so one side's release
	 * wakes the other side's acquire.
	 */
	private Semaphore responseSem = new Semaphore(0);

	private boolean isClient = true;

	private LocalChannel otherChannel = null;

	/**
	 * Creates the service side counterpart of this channel, sharing the data
	 * list and the semaphores in swapped roles.
	 */
	protected LocalChannel createServiceSide() {
		LocalChannel ch = new LocalChannel();
		ch.requestSem = responseSem;
		ch.responseSem = requestSem;
		ch.isClient = false;
		ch.data = data;
		otherChannel = ch;
		ch.otherChannel = this;
		return ch;
	}

	protected void closeImpl() throws IOException {
	}

	public synchronized Object receiveObject() throws IOException,
			XmlPullParserException, MustUnderstandException {
		try {
			responseSem.acquire();
		} catch (InterruptedException e) {
		}
		Object response = data.get(data.size() - 1);
		// Throws a SoapFault if the other side replied with a SOAP Fault element, rather than
		// returning it.
		SoapResponse.checkForFault(response);
		return response;
	}

	public synchronized void sendObject(Object object) throws IOException {
		SoapObject request = null;
		try {
			request = (SoapObject) object;
		} catch (ClassCastException cce) {
			throw new IOException("Only SoapObjects allowed.");
		}
		// a fault is passed on without cloning
		SoapObject requestCopy = null;
		if (object instanceof Fault)
			requestCopy = request;
		else {
			// create a copy of the request object for concurrent modification
			try {
				// A round trip through XML gives the service side its own object graph instead of
				// shared references.
				requestCopy = cloneObject(request);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}

		if (isClient) {
			// create server side channel instance
			createServiceSide();
		}

		if (otherChannel != null) {
			// No envelope is written, so this side's outgoing headers become the other side's
			// incoming headers directly.
			otherChannel.incomingXMLHeaders = (Element[]) outgoingHeaderElements
					.toXMLElements().toArray(new Element[0]);
		}
		data.clear();
		if (isClient) {
			data.add(requestCopy);
			// send data to service side processing using a new thread
			new Thread() {
				public void run() {
					requestSem.release();
					ServiceContainer.getLocalServiceContainer().getServer()
							.newConnection(otherChannel);
				}
			}.start();
		} else {
			// A reply named "...Response" with exactly one property is unwrapped to that
			// property's value.
			data.add(SoapResponse.retrieveResultObject(requestCopy));
			requestSem.release();
		}
	}

	private synchronized SoapObject cloneObject(SoapObject o)
			throws IOException, XmlPullParserException {
		SoapSerializationEnvelope env = Serialization.newEnvelope();
		StringWriter sw = new StringWriter();
		XmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(sw);
		env.bodyOut = o;
		env.headerOut = null;
		env.write(serializer);
		sw.flush();
		StringReader sr = new StringReader(sw.toString());
		XmlPullParser parser = new KXmlParser();
		parser.setInput(sr);
		// Namespace processing lets env.parse match elements to the envelope's namespaces.
		parser.setFeature(
				"http://xmlpull.org/v1/doc/features.html#process-namespaces",
				true);
		env.parse(parser);
		return (SoapObject) env.bodyIn;
	}

}
