/*
 * An immutable pair of the SDK transaction id and the status string. The constructor sets both
 * once, and their getters return them unchanged without any validation.
 */
package org.garmeza.threeds.core;

/**
 * A completed challenge and its transaction status (Y or N).
 */
public class CompletionEvent {

    private final String sdkTransactionID;
    private final String transactionStatus;

    public CompletionEvent(String sdkTransactionID, String transactionStatus) {
        this.sdkTransactionID = sdkTransactionID;
        this.transactionStatus = transactionStatus;
    }

    public String getSDKTransactionID() {
        return sdkTransactionID;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }
}
