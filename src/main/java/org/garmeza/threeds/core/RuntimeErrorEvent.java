/*
 * An immutable error code and message, both strings set in the constructor. Unlike
 * ProtocolErrorEvent, it carries no transaction id.
 */
package org.garmeza.threeds.core;

/**
 * A challenge that ended with an SDK runtime error.
 */
public class RuntimeErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public RuntimeErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
