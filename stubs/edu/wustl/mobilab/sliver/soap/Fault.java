/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.Fault, which no reachable registry serves:
 * the SOAP 1.1 fault that a server answers with.
 */
package edu.wustl.mobilab.sliver.soap;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class Fault extends SoapObject {

	/**
	 * @param faultcode "Client" when the request is at fault, "Server" when its processing failed
	 * @param faultstring what went wrong
	 */
	public Fault(String faultcode, String faultstring) {
		super(SoapSerializationEnvelope.ENV, "Fault");
		addProperty("faultcode", faultcode);
		addProperty("faultstring", faultstring);
	}
}
