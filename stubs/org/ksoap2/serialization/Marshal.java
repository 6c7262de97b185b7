/*
 * Stand-in for ksoap2's org.ksoap2.serialization.Marshal, which no reachable registry serves: the
 * interface through which SoapSerializationEnvelope reads and writes a mapped class.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface Marshal {

	/**
	 * Reads the value from the parser, positioned on the start tag of the element that holds it.
	 */
	Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException;

	/**
	 * Writes the content of the element that holds the value; its start tag is already written.
	 */
	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	void register(SoapSerializationEnvelope envelope);
}
