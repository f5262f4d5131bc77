/*
 * Checked exception for PKI failures; its constructors pass a message, a cause, or both straight
 * to Exception.
 */
package au.gov.welsarix.pki.exceptions;

public class PKIException extends Exception {
    
	private static final long serialVersionUID = -2779842277155890954L;

	public PKIException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKIException(Exception e) {
        super(e);
    }

    public PKIException(String message) {
        super(message);
    }

}
