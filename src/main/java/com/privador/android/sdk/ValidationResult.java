/*
 * Outcome of a validation: the no-argument constructor means success, while the other means
 * failure and carries an error and a set of keys.
 */
package com.privador.android.sdk;

import java.util.Set;

final class ValidationResult {
    private boolean success = true;
    private Error error;
    private Set<String> keys;

    /**
     * Any result built with an error is always a failure, even when the key set is null or empty.
     */
    ValidationResult(Error error, Set<String> keys) {
           this.error = error;
           this.keys = keys;
           success = false;
    }

    ValidationResult() { }

    boolean isSuccess() {
        return success;
    }

    Error getError() {
        return error;
    }

    Set<String> getKeys() {
        return keys;
    }
}
