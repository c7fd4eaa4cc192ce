package com.privador.android.sdk;

/**
 * acsCounterAtoS differs from the expected counter; the message is the error detail.
 */
final class SequenceException extends Exception {
    SequenceException() {
        super("acsCounterAtoS");
    }
}
