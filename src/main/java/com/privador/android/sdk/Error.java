/*
 * Pairs each error case with a three-digit code and a description. Judging by the descriptions,
 * 1xx codes concern the message, 2xx its data elements, 3xx encryption and transaction ids, and
 * 4xx the SDK and the connection. A code does not identify a constant on its own, so code that
 * needs the constant must keep the constant, not just its code string.
 */
package com.privador.android.sdk;

/**
 * 3-D Secure error codes with their descriptions.
 */
enum Error {
    /**
     * This constant and the next two all use code 101 and differ only in their description.
     */
    MESSAGE_RECEIVED_INVALID("101", "Message Received Invalid"),
    MESSAGE_NOT_RECOGNISED("101", "Message Not Recognised"),
    VALID_MESSAGE_SENT_FROM_INAPPROPRIATE_COMPONENT("101", "Valid Message Sent From Inappropriate Component"),
    MESSAGE_VERSION_NOT_SUPPORTED("102", "Message Version Number Not Supported"),
    REQUIRED_ELEMENT_MISSING("201", "Required Data Element Missing"),
    CRITICAL_MESSAGE_EXTENSION_NOT_RECOGNISED("202", "Critical Message Extension Not Recognised"),
    INVALID_FORMAT_OF_ELEMENTS("203", "Format of one or more Data Elements is Invalid according to the Specification"),
    DUPLICATE_DATA_ELEMENT("204", "Duplicate Data Element"),
    DEVICE_INFORMATION_ENCRYPTION_FAILURE("300", "Device Information Encryption Failure"),
    TRANSACTION_ID_NOT_RECOGNIZED("301", "Transaction ID Not Recognised"),
    DATA_DECRYPTION_FAILURE("302", "Data Decryption Failure"),
    GENERIC_SDK_ERROR("400", "Generic SDK Error"),
    TRANSACTION_TIMED_OUT("402", "Transaction Timed Out"),
    TRANSIENT_SYSTEM_FAILURE("403", "Transient System Failure"),
    SYSTEM_CONNECTION_FAILURE("405", "System Connection Failure");

    /**
     * Kept as a string, so a code compares as text, for example "402".
     */
    private final String code;
    private final String description;

    Error(String code, String description) {
        this.code = code;
        this.description = description;
    }

    String getCode() {
        return code;
    }

    String getDescription() {
        return description;
    }
}
