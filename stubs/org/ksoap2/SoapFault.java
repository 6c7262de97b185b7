/*
 * Stand-in for ksoap2's org.ksoap2.SoapFault, which no reachable registry serves: only the fields
 * that this project reads and writes.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Node;

/**
 * A SOAP fault received as an answer, carried as an IOException.
 */
public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * getMessage gives null in this stub, unlike ksoap2, which returns faultstring.
	 */
	public String faultcode;
	public String faultstring;
	public String faultactor;
	public Node detail;
}
