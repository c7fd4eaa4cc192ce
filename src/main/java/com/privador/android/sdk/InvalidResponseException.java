/*
 * Checked exception, created bare or wrapping a cause, so callers must catch or declare it.
 */
package com.privador.android.sdk;

final class InvalidResponseException extends Exception {
    InvalidResponseException() {
    }

    InvalidResponseException(Throwable cause) {
        super(cause);
    }
}
