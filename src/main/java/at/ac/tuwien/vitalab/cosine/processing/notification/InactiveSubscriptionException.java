/*
 * Checked exception that a context query throws when it no longer accepts notifications.
 */
package at.ac.tuwien.vitalab.cosine.processing.notification;

public class InactiveSubscriptionException extends Exception {

	private static final long serialVersionUID = 9075483566201471034L;
	
	public InactiveSubscriptionException() {
		super();
	}

}
