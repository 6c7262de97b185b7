/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.Serialization, which no reachable registry
 * serves: the envelope that holds the mappings shared by every channel.
 */
package edu.wustl.mobilab.sliver.soap;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class Serialization {

	private static final SoapSerializationEnvelope parentEnvelope = new SoapSerializationEnvelope();

	/**
	 * Returns the envelope whose mappings every new envelope uses; register mappings here.
	 */
	public static SoapSerializationEnvelope getParentEnvelope() {
		return parentEnvelope;
	}

	public static SoapSerializationEnvelope newEnvelope() {
		return new SoapSerializationEnvelope(parentEnvelope);
	}
}
