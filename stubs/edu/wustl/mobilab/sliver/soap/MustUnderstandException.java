/*
 * Stand-in for Sliver's edu.wustl.mobilab.sliver.soap.MustUnderstandException, which no reachable
 * registry serves: a SOAP header that had to be understood and was not.
 */
package edu.wustl.mobilab.sliver.soap;

public class MustUnderstandException extends Exception {

	private static final long serialVersionUID = 1L;
}
