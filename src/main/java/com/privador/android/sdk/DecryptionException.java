/*
 * Checked exception that carries only the cause of a failed decryption.
 */
package com.privador.android.sdk;

final class DecryptionException extends Exception {
    DecryptionException(Throwable cause) {
        super(cause);
    }
}
