/*
 * Evaluates an XQuery expression against one ContextData tree and returns the matching elements.
 * Two common paths are answered directly from the tree. Otherwise the tree is registered as the
 * zero-argument external function contextData, the query is compiled and run with MXQuery, and the
 * result is serialized to XML text and parsed back, one top-level element at a time, into new
 * ContextData objects.
 */
package at.ac.tuwien.vitalab.cosine.query;

import at.ac.tuwien.vitalab.cosine.ContextData;

import ch.ethz.mxquery.functions.Function;
import ch.ethz.mxquery.model.QName;
import ch.ethz.mxquery.model.iterators.Iterator;
import ch.ethz.mxquery.query.Context;
import ch.ethz.mxquery.query.PreparedStatement;
import ch.ethz.mxquery.query.impl.CompilerImpl;
import ch.ethz.mxquery.util.IteratorPrinter;

import java.io.StringReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;

public class XQuery {
	
	public static Vector returnMatches(ContextData context, String query) throws Exception {		
	
		Vector result = new Vector();

		if (query != null) {
			query = query.trim();
		}
		// shortcut for "all nodes"
		if (query == null || query.length() == 0 || query.equals("/*")) {
			result.add(context);
			return result;
		}
		
		// shortcut for "children of root"
		if ("TMP".equals(context.getName()) && 
			"http://www.vitalab.tuwien.ac.at/cosine/contextdata".equals(context.getNamespace()) &&			
			query.equals("/TMP/*")) {
			// Only Element children are kept, so text nodes are skipped; the original child
			// objects are returned, not copies.
			for (int i=0; i<context.getChildCount(); i++) {
				Object child = context.getChild(i);
				if (child instanceof Element) {
					result.add(child);
				}
			}
			return result;
		}
		
		// An absolute path is rooted at the registered document, so "/sensor/value" becomes
		// "contextDataNamespace:contextData()/sensor/value"; other queries must call the function
		// themselves.
		if (query.startsWith("/")) {
			query = new StringBuffer().
			append("contextDataNamespace:contextData()").
			append(query).toString();
		}
			
		//  get a new Context object holding the static context 
		Context ctx = new Context();
		Function function = new Function(new ContextDoc(context));
		ctx.addNamespace("contextDataNamespace", "http://www.vitalab.tuwien.ac.at/cosine/contextdata");
		// Mapping the empty prefix to the same namespace lets unprefixed path steps match context
		// elements.
		ctx.addNamespace("", "http://www.vitalab.tuwien.ac.at/cosine/contextdata");
		QName qname = new QName("contextDataNamespace", "contextData");		
		ctx.addExternalFunction(qname, 0, true, function);
		
		CompilerImpl compiler = new CompilerImpl();
		  
		PreparedStatement statement = compiler.compile(ctx, query);
		  
		Iterator iter = statement.evaluate();
		
		String strResult = IteratorPrinter.eventsToXML(iter).toString();
				
		if (strResult.length() == 0) {
			return result;
		}
		
		// the feature "process namespaces" is required!
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new StringReader(strResult));
		parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.nextTag();
		// The loop ends only at END_DOCUMENT, so each ContextData.parse call must move the parser
		// past the element it reads.
		while (parser.getEventType() != KXmlParser.END_DOCUMENT) {
			String name = parser.getName().intern();
			String namespace = parser.getNamespace();
			if (namespace != null) {
				namespace = namespace.intern();
			}
			ContextData cd = new ContextData(name, namespace);
			cd.parse(parser);
			result.add(cd);
		}
        
		return result;
	}
  
}
