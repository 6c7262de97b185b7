/*
 * Receives asynchronous SOAP responses and hands each one to the receiver registered under the
 * message ID it relates to. register stores a receiver by message ID in a static table shared by
 * all instances. callback reads the related ID from the incoming RelatesTo header, removes that
 * receiver, unwraps the result and sends it to either receiver.error or receiver.callback.
 */
package at.ac.tuwien.vitalab.middleware.soap.services;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.discovery.ICallbackReceiver;
import at.ac.tuwien.vitalab.middleware.soap.SoapFault;
import at.ac.tuwien.vitalab.middleware.soap.SoapResponse;
import at.ac.tuwien.vitalab.middleware.soap.header.RelatesToHeader;

import edu.wustl.mobilab.sliver.soap.SOAPServer;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class CallbackService extends AWebService {
	public static final String NAME = "CallbackService";
	public static final String NAMESPACE = "http://www.vitalab.tuwien.ac.at/rescue/callback/";
	
	private static Hashtable callbacks = new Hashtable();
	
	public CallbackService() {
		super(NAME, NAMESPACE);
	}
	
	public Hashtable getAttributes() {
		return new Hashtable();
	}
	public String getConfigurationRessourceName() {
		return null;
	}

	public void callback(SOAPServer.InvocationContext context, Object response) throws Exception {
		RelatesToHeader relatesTo = new RelatesToHeader(context.incomingChannel.getIncomingXMLHeaders());
		String messageID = relatesTo.getRelatedMessageID();

		// remove makes each registration good for one response only; a second response with the
		// same ID finds no receiver and is rejected.
		ICallbackReceiver receiver = (ICallbackReceiver)callbacks.remove(messageID);
		if( receiver == null ) throw new IllegalArgumentException("Unknown/outdated related message ID.");

		// If the response is not a wrapped result, the exception is ignored and the raw object is
		// checked for a fault and delivered.
		try {
			response = SoapResponse.retrieveResultObject(response);
		}
		catch(IllegalArgumentException iae) {
			// keep the response as it is
		}
		try {
			SoapResponse.checkForFault(response);
		}
		catch(SoapFault sf) {
			receiver.error(messageID, sf);
			return;
		}
		receiver.callback(messageID, response);
	}
	
	public void register(String messageID, ICallbackReceiver callbackReceiver) {
		callbacks.put(messageID, callbackReceiver);
	}

	public Collection getOperationNames() {
		Vector names = new Vector();
		names.add("callback");
		return names;
	}

	public Hashtable getOperationDescription(String operationName) {
		if( "callback".equals(operationName) ) {
			return new Hashtable();
		}
		throw new IllegalArgumentException("Invalid operation name.");
	}	
}
