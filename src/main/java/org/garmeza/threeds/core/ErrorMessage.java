/*
 * An immutable record of a transaction id, an error code, a description and a detail. The
 * constructor sets each once, and its getter returns it unchanged. The constructor performs no
 * checks, so null arguments are stored as given.
 */
package org.garmeza.threeds.core;

/**
 * The error reported to the merchant with a ProtocolErrorEvent.
 */
public class ErrorMessage {

    private final String transactionID;
    private final String errorCode;
    private final String errorDescription;
    private final String errorDetail;

    public ErrorMessage(String transactionID, String errorCode, String errorDescription, String errorDetail) {
        this.transactionID = transactionID;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetail = errorDetail;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
