package org.garmeza.threeds.core.exceptions;

/**
 * Thrown when the SDK is used before it has been initialized.
 */
public class SDKNotInitializedException extends RuntimeException {

    public SDKNotInitializedException(String message, Throwable cause) {
        super(message, cause);
    }
}
