/*
 * Converts ContextData to and from SOAP XML for kSOAP. Reading builds a ContextData from the
 * element after the current one, and writing serializes any kXML Element as it is.
 */
package at.ac.tuwien.vitalab.cosine.webservice;

import at.ac.tuwien.vitalab.cosine.ContextData;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalContextData implements Marshal {

	public Object readInstance(XmlPullParser parser, String namespace,
			String name, PropertyInfo expected) throws IOException,
			XmlPullParserException {	
		// If nextTag reaches an end tag instead of a child element, the ContextData is returned
		// without parsing any children.
		parser.nextTag();
		parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);		
		ContextData context = new ContextData(parser.getName(), parser.getNamespace());
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			context.parse(parser);			
		}
		return context;
	}

	public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
		// An object that is not an Element fails here with a ClassCastException.
		Element elem = (Element)obj;
		elem.write(writer);				
	}

	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping("http://www.vitalab.tuwien.ac.at/cosine/contextdata",
				"ContextData",
				ContextData.class,
				this);
	}
}
