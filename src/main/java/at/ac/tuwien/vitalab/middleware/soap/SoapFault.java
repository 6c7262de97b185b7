package at.ac.tuwien.vitalab.middleware.soap;

/**
 * A local SoapFault which wraps the fields of an "org.ksoap2.SoapFault" and
 * reports the fault string as its message.
 */
public class SoapFault extends org.ksoap2.SoapFault {

	private static final long serialVersionUID = 3772834950729269005L;

	public SoapFault (String msg) {
		super();
		// Only the fault string is set; code, actor and detail stay at the parent defaults.
		this.faultstring = msg;
	}
	
	public SoapFault (org.ksoap2.SoapFault fault) {
		super();
		this.detail = fault.detail;
		this.faultactor = fault.faultactor;
		this.faultcode = fault.faultcode;
		this.faultstring = fault.faultstring;
	}

	public String getLocalizedMessage() {
		return this.faultstring;
	}

	/**
	 * The message is the fault string alone, which may be null when the source fault had none.
	 */
	public String getMessage() {
		return this.faultstring;
	}

}
