package au.gov.welsarix.pki.exceptions;

/**
 * Checked exception for CMS processing failures; the single-Exception constructor keeps it as the
 * cause.
 */
public class CMSException extends Exception {

	private static final long serialVersionUID = -2779852277155890956L;

	public CMSException(Exception e) {
		super(e);
	}
	
    /**
     * Constructor for CMSException.
     * @param message String
     */
    public CMSException(String message) {
        super(message);
    }

    /**
     * Constructor for CMSException.
     * @param message String
     * @param cause Throwable
     */
    public CMSException(String message, Throwable cause) {
        super(message, cause);
    }

}
