/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, which no reachable
 * registry serves: a SOAP 1.1 envelope written and parsed with kXML2, its values typed by
 * xsi:type (String, Integer, Long, Boolean, Vector, Hashtable, nested SoapObject, null and the
 * classes mapped to a Marshal).
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String MAP = "http://xml.apache.org/xml-soap";

	public Element[] headerIn;
	public Element[] headerOut;
	public Object bodyIn;
	public Object bodyOut;

	/** Mapped classes: "namespace name" and the class, each to {namespace, name, class, marshal}. */
	private Hashtable mappings;

	/**
	 * This envelope takes no SOAP version and always uses the SOAP 1.1 namespaces, unlike ksoap2,
	 * whose constructor takes the version and sets the envelope namespaces from it.
	 */
	public SoapSerializationEnvelope() {
		mappings = new Hashtable();
	}

	/**
	 * Creates an envelope that uses, and sees later changes to, the mappings of the given one.
	 */
	public SoapSerializationEnvelope(SoapSerializationEnvelope parent) {
		// Sharing the parent's mapping table belongs to this stub only; ksoap2 has no constructor
		// that takes another envelope.
		mappings = parent.mappings;
	}

	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		Object[] mapping = new Object[] { namespace, name, clazz, marshal };
		mappings.put(namespace + " " + name, mapping);
		mappings.put(clazz, mapping);
	}

	// ------------------------------------------------------------------ writing

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		if (headerOut != null) {
			writer.startTag(ENV, "Header");
			for (int i = 0; i < headerOut.length; i++)
				headerOut[i].write(writer);
			writer.endTag(ENV, "Header");
		}
		writer.startTag(ENV, "Body");
		if (bodyOut instanceof SoapObject) {
			SoapObject so = (SoapObject) bodyOut;
			writer.startTag(so.getNamespace(), so.getName());
			writeProperties(writer, so);
			writer.endTag(so.getNamespace(), so.getName());
		}
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.flush();
	}

	private void writeProperties(XmlSerializer writer, SoapObject so) throws IOException {
		for (int i = 0; i < so.getPropertyCount(); i++)
			writeValue(writer, so.getPropertyName(i), so.getProperty(i));
	}

	private void writeValue(XmlSerializer writer, String name, Object value) throws IOException {
		Object[] mapping = value == null ? null : findMapping(value.getClass());
		String typeNs = XSD, type = null;
		if (value == null) {
			writer.startTag("", name);
			writer.attribute(XSI, "nil", "true");
			writer.endTag("", name);
			return;
		} else if (value instanceof String) {
			type = "string";
		} else if (value instanceof Integer) {
			type = "int";
		} else if (value instanceof Long) {
			type = "long";
		} else if (value instanceof Boolean) {
			type = "boolean";
		} else if (mapping != null) {
			typeNs = (String) mapping[0];
			type = (String) mapping[1];
		} else if (value instanceof List) {
			typeNs = ENC;
			type = "Array";
		} else if (value instanceof Map) {
			// Map values are written as an apache Map here without any registration, whereas
			// ksoap2 handles a Hashtable only once MarshalHashtable is registered.
			typeNs = MAP;
			type = "Map";
		} else if (value instanceof SoapObject) {
			typeNs = ((SoapObject) value).getNamespace();
			type = ((SoapObject) value).getName();
		} else {
			throw new IOException("Cannot serialize " + value.getClass().getName());
		}
		String prefix = writer.getPrefix(typeNs, true);
		writer.startTag("", name);
		writer.attribute(XSI, "type", prefix + ":" + type);
		if (mapping != null) {
			((Marshal) mapping[3]).writeInstance(writer, value);
		} else if (value instanceof List) {
			for (Iterator iter = ((List) value).iterator(); iter.hasNext();)
				writeValue(writer, "item", iter.next());
		} else if (value instanceof Map) {
			for (Iterator iter = ((Map) value).entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				writer.startTag("", "item");
				writeValue(writer, "key", entry.getKey());
				writeValue(writer, "value", entry.getValue());
				writer.endTag("", "item");
			}
		} else if (value instanceof SoapObject) {
			writeProperties(writer, (SoapObject) value);
		} else {
			writer.text(value.toString());
		}
		writer.endTag("", name);
	}

	private Object[] findMapping(Class clazz) {
		for (Enumeration keys = mappings.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			// Any mapped superclass or interface matches here, unlike ksoap2, which looks a class
			// up by its exact name.
			if (key instanceof Class && ((Class) key).isAssignableFrom(clazz))
				return (Object[]) mappings.get(key);
		}
		return null;
	}

	// ------------------------------------------------------------------ parsing

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		headerIn = new Element[0];
		bodyIn = null;
		nextTag(parser);
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		nextTag(parser);
		if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())
				&& ENV.equals(parser.getNamespace())) {
			Vector headers = new Vector();
			for (nextTag(parser); parser.getEventType() == XmlPullParser.START_TAG; skipToTag(parser)) {
				Element header = new Element();
				header.setNamespace(parser.getNamespace());
				header.setName(parser.getName());
				header.parse(parser);
				headers.add(header);
			}
			headerIn = (Element[]) headers.toArray(new Element[0]);
			nextTag(parser);
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		nextTag(parser);
		// A Fault element in the body becomes a plain SoapObject named Fault here, unlike ksoap2,
		// which parses it into a SoapFault and stores that in bodyIn.
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			SoapObject body = new SoapObject(parser.getNamespace(), parser.getName());
			readProperties(parser, body);
			bodyIn = body;
		}
	}

	/** Moves to the next start or end tag. */
	private static void nextTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.next();
		skipToTag(parser);
	}

	/** Stays on a start or end tag, or moves to the next one. */
	private static void skipToTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.getEventType() != XmlPullParser.START_TAG
				&& parser.getEventType() != XmlPullParser.END_TAG
				&& parser.getEventType() != XmlPullParser.END_DOCUMENT)
			parser.next();
	}

	/** Reads the child elements of the current element into the object, up to its end tag. */
	private void readProperties(XmlPullParser parser, SoapObject so)
			throws IOException, XmlPullParserException {
		for (nextTag(parser); parser.getEventType() == XmlPullParser.START_TAG; nextTag(parser))
			so.addProperty(parser.getName(), readValue(parser));
	}

	/** Reads the value of the current element and ends on its end tag. */
	private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		String name = parser.getName();
		if ("true".equals(parser.getAttributeValue(XSI, "nil"))) {
			nextTag(parser);
			return null;
		}
		String type = parser.getAttributeValue(XSI, "type");
		String typeNs = null;
		if (type != null) {
			int colon = type.indexOf(':');
			typeNs = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
			type = type.substring(colon + 1);
		}
		Object[] mapping = (Object[]) mappings.get(typeNs + " " + type);
		if (mapping != null) {
			// The expected PropertyInfo is always null here, whereas ksoap2 passes the expected
			// type on to the marshal.
			Object result = ((Marshal) mapping[3]).readInstance(parser, typeNs, type, null);
			while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() != depth)
				parser.next();
			return result;
		}
		if (XSD.equals(typeNs)) {
			String text = parser.nextText();
			if ("int".equals(type))
				return Integer.valueOf(text.trim());
			if ("long".equals(type))
				return Long.valueOf(text.trim());
			if ("boolean".equals(type))
				return Boolean.valueOf(text.trim());
			return text;
		}
		if (ENC.equals(typeNs) && "Array".equals(type)) {
			Vector result = new Vector();
			for (nextTag(parser); parser.getEventType() == XmlPullParser.START_TAG; nextTag(parser))
				result.add(readValue(parser));
			return result;
		}
		if (MAP.equals(typeNs) && "Map".equals(type)) {
			Hashtable result = new Hashtable();
			for (nextTag(parser); parser.getEventType() == XmlPullParser.START_TAG; nextTag(parser)) {
				SoapObject item = new SoapObject(null, "item");
				readProperties(parser, item);
				result.put(item.getProperty("key"), item.getProperty("value"));
			}
			return result;
		}
		if (type != null) {
			SoapObject result = new SoapObject(typeNs, type);
			readProperties(parser, result);
			return result;
		}
		// untyped: text, or a structure named by the element itself
		StringBuffer text = new StringBuffer();
		String elementNs = parser.getNamespace();
		for (parser.next(); parser.getEventType() != XmlPullParser.START_TAG
				&& parser.getEventType() != XmlPullParser.END_TAG; parser.next())
			if (parser.getEventType() == XmlPullParser.TEXT)
				text.append(parser.getText());
		// Untyped text comes back as a String here, unlike ksoap2, which returns a SoapPrimitive.
		if (parser.getEventType() == XmlPullParser.END_TAG)
			return text.toString();
		SoapObject result = new SoapObject(elementNs, name);
		do {
			result.addProperty(parser.getName(), readValue(parser));
			nextTag(parser);
		} while (parser.getEventType() == XmlPullParser.START_TAG);
		return result;
	}
}
