package org.garmeza.threeds.core.exceptions;

/**
 * Thrown on an internal SDK error; carries the 3DS error code.
 */
public class SDKRuntimeException extends RuntimeException {

    private final String errorCode;

    public SDKRuntimeException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
