package at.ac.tuwien.vitalab.middleware.soap;

import org.ksoap2.serialization.SoapObject;

/**
 * This class is only created for the purpose of informing the receiver of the
 * content about the namespace and operation of this service.
 */
public class SoapResponse extends SoapObject {

	/**
	 * Creates a new SoapObject with the property name
	 * <code>&lt;operation&gt;Response</code> and a sub property name 'return'.
	 * 
	 * @param operation
	 * @param namespace
	 * @param result
	 */
	public SoapResponse(String operation, String namespace, Object result) {
		super(namespace, operation + "Response");
		addProperty("return", result);
	}

	/**
	 * Creates a new SoapObject with the property name
	 * <code>&lt;operation&gt;Response</code>.
	 * 
	 * @param operation
	 * @param namespace
	 */
	public SoapResponse(String operation, String namespace) {
		super(namespace, operation + "Response");
	}
	
	public static Object retrieveResultObject(Object response)
		throws IllegalArgumentException {
			// check, if response is of type SoapResponse and has only
			// one single sub property
			if(response instanceof SoapObject) {
				SoapObject responseObject = (SoapObject)response;
				
				// Only objects whose name ends with "Response" and hold exactly one property are
				// unwrapped; anything else, including a response with no return value, comes back
				// unchanged.
				if(responseObject.getName().endsWith("Response")) {
					if(responseObject.getPropertyCount() == 1) {
						// will return the result object
						try{
							return responseObject.getProperty(0);
						}catch(RuntimeException rte){
							return response;
						}
					}
					
				}
			}
			return response;
		}

		/**
		 * checks, if response is a instance of SoapObject and if so, if it is
		 * named "Fault" with namespace "http://schemas.xmlsoap.org/soap/envelope/",
		 * and wraps that into a local {@link SoapFault}.
		 * @param response
		 */
		public static void checkForFault(Object response) throws SoapFault {
			// look, if response is normal soap or SoapObject
			if(response instanceof SoapObject) {
				SoapObject so = (SoapObject)response;
				// check, if the object is a soap fault
				if ("Fault".equals(so.getName()) && "http://schemas.xmlsoap.org/soap/envelope/".equals(so.getNamespace())) {
					org.ksoap2.SoapFault sf = new org.ksoap2.SoapFault();
					try {
						// A missing faultstring or faultcode leaves that field null rather than
						// aborting; the fault is still thrown.
						sf.faultstring = so.getProperty("faultstring").toString();
						
					}catch(RuntimeException npe){
					}
					try {
						sf.faultcode = so.getProperty("faultcode").toString();
						
					} catch(RuntimeException npe) {
					}
					throw new SoapFault(sf);
				}
			}
		}
}
