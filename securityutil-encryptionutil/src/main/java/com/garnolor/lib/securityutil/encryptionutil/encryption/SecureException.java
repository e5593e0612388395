package com.garnolor.lib.securityutil.encryptionutil.encryption;

/**
 * General exception for secure modules.
 *
 */
public class SecureException extends RuntimeException {

    /**
     * Unchecked, so key and cipher failures propagate without throws clauses.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message plain exception message
     * @param cause   cause
     */
    public SecureException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message plain exception message
     */
    public SecureException(String message) {
        super(message);
    }
}
