package org.garmeza.threeds.core.exceptions;

/**
 * Thrown when an argument passed to the SDK is invalid.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
