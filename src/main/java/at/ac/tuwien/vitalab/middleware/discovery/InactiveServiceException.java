/*
 * Checked exception that carries only a message string.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

public class InactiveServiceException extends Exception {

	private static final long serialVersionUID = 4479584090149053825L;

	public InactiveServiceException(String string) {
		super(string);
	}

}
