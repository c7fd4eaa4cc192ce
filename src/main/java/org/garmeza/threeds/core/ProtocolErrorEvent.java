/*
 * An immutable pairing of the SDK transaction id with an ErrorMessage. A merchant reads the code
 * through getErrorMessage().getErrorCode(), as the checkout example does.
 */
package org.garmeza.threeds.core;

/**
 * A challenge that ended with a 3DS protocol error.
 */
public class ProtocolErrorEvent {

    private final String sdkTransactionID;
    private final ErrorMessage errorMessage;

    public ProtocolErrorEvent(String sdkTransactionID, ErrorMessage errorMessage) {
        this.sdkTransactionID = sdkTransactionID;
        this.errorMessage = errorMessage;
    }

    public String getSDKTransactionID() {
        return sdkTransactionID;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
