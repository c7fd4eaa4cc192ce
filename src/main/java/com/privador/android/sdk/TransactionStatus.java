/*
 * Final outcomes of a transaction. Y and N mean authenticated and not authenticated, and word
 * strings stand for cancel, protocol error, runtime error and timeout.
 */
package com.privador.android.sdk;

enum TransactionStatus implements EnumValue {
    AUTHENTICATED("Y"),
    NOT_AUTHENTICATED("N"),
    CANCELLED("cancelled"),
    PROTOCOL_ERROR("protocolError"),
    RUNTIME_ERROR("runtimeError"),
    TIMEOUT("timedout");

    private final String value;

    TransactionStatus(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
