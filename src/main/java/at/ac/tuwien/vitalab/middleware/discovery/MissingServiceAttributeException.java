/*
 * Checked exception carrying a message; updateFromHost drops a hosted service when getNamespace
 * throws it.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

public class MissingServiceAttributeException extends Exception {

	private static final long serialVersionUID = -7858600196529066619L;

	public MissingServiceAttributeException(String string) {
		super(string);
	}

}
