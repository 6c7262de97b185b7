package at.ac.tuwien.vitalab.middleware.soap;

import at.ac.tuwien.vitalab.middleware.AWebService;
import at.ac.tuwien.vitalab.middleware.soap.header.AsyncCallHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.MessageIDHeader;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;
import edu.wustl.mobilab.sliver.soap.Fault;
import edu.wustl.mobilab.sliver.soap.SOAPServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;

/**
 * Serves the SOAP requests for one AWebService by calling its public method for the operation.
 * A request with an AsyncCallHeader is answered at once; its result is sent later to the caller's
 * CallbackService through an AsyncReplyChannel.
 */
public class WSMethodCallHandler implements SOAPServer.Handler {

	private static Logger logger = LoggerFactory.getLogger(WSMethodCallHandler.class);

	/**
	 * The services that are served; a handler of a service no longer in here answers with a fault.
	 */
	private static Set servedServices = Collections.synchronizedSet(new HashSet());

	private final AWebService ws;

	public WSMethodCallHandler(AWebService ws) {
		this.ws = ws;
		// Constructing the handler registers the service. deregister makes every later request
		// fault.
		servedServices.add(ws);
	}

	/**
	 * Stops serving the service.
	 */
	public static void deregister(AWebService ws) {
		servedServices.remove(ws);
	}

	public Object handle(SoapObject request, SOAPServer.InvocationContext context) {
		final String operation = request.getName();
		final String namespace = request.getNamespace();
		if (!servedServices.contains(ws))
			return new Fault("Client", "Service '" + namespace + "' is not deployed.");

		Element[] headers = context.incomingChannel.getIncomingXMLHeaders();
		final AsyncCallHeader asyncCallHeader;
		final MessageIDHeader messageIDHeader;
		try {
			// Both headers are needed for an asynchronous call. If either is missing,
			// NoSuchElementException makes the call synchronous.
			asyncCallHeader = new AsyncCallHeader(headers);
			messageIDHeader = new MessageIDHeader(headers);
		} catch (NoSuchElementException e) {
			return invoke(request, context);
		} catch (Exception e) {
			// Headers that are present but cannot be read give a client fault.
			return new Fault("Client", "Invalid header: " + e.getMessage());
		}

		final SoapObject asyncRequest = request;
		final SOAPServer.InvocationContext asyncContext = context;
		// Each asynchronous call gets its own new thread.
		new Thread() {
			public void run() {
				try {
					// A Fault returned by invoke is sent to the caller like any result. Only an
					// IOException is logged here.
					new AsyncReplyChannel(asyncCallHeader, messageIDHeader)
						.sendObject(invoke(asyncRequest, asyncContext));
				} catch (IOException e) {
					logger.error("Cannot reply to asynchronous call of '" + operation + "': "
						+ e.getMessage());
				}
			}
		}.start();
		// This empty response goes out at once, before the method has run.
		return new SoapResponse(operation, namespace);
	}

	/**
	 * Calls the method of the operation with the request's properties in order, and the
	 * invocation context for a parameter of that type.
	 *
	 * @return the SoapResponse, or a Fault with the message of what the method threw
	 */
	private Object invoke(SoapObject request, SOAPServer.InvocationContext context) {
		String operation = request.getName();
		Object mapped = ws.getOperationNameMapping().get(operation);
		// The name mapping takes precedence. An operation neither mapped nor listed leaves
		// methodName null, which skips the loop and gives the unknown-operation fault.
		String methodName = mapped != null ? mapped.toString()
			: ws.getOperationNames().contains(operation) ? operation : null;

		// Public methods are matched by name and count only, and getMethods gives no fixed order.
		// Among overloads with the same count, whichever comes first wins.
		Method[] methods = ws.getClass().getMethods();
		for (int i = 0; methodName != null && i < methods.length; i++) {
			if (!methods[i].getName().equals(methodName))
				continue;
			Class[] types = methods[i].getParameterTypes();
			boolean takesContext = Arrays.asList(types).contains(SOAPServer.InvocationContext.class);
			// An InvocationContext parameter is not counted: subscribe(String, String,
			// InvocationContext) matches two properties.
			if (types.length - (takesContext ? 1 : 0) != request.getPropertyCount())
				continue;
			Object[] args = new Object[types.length];
			for (int j = 0, property = 0; j < types.length; j++)
				args[j] = types[j].equals(SOAPServer.InvocationContext.class)
					? context : request.getProperty(property++);
			try {
				Object result = methods[i].invoke(ws, args);
				if (methods[i].getReturnType() == void.class)
					return new SoapResponse(operation, request.getNamespace());
				return new SoapResponse(operation, request.getNamespace(), result);
			} catch (InvocationTargetException e) {
				// Unwrapping keeps the method's own message, such as "Unknown subscription ID.",
				// in the fault.
				return fault(e.getCause());
			} catch (Exception e) {
				return fault(e);
			}
		}
		return new Fault("Client", "Unknown operation '" + operation + "' with "
			+ request.getPropertyCount() + " parameters.");
	}

	private static Fault fault(Throwable t) {
		// A null message falls back to toString, which gives at least the class name.
		return new Fault("Server", t.getMessage() != null ? t.getMessage() : t.toString());
	}
}
