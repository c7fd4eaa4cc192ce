package com.privador.android.sdk;

/**
 * Receives the result of the service initialization on the main thread.
 */
public interface PrivaDorServiceInitializationCallback {

    void onSuccess();

    void onError(Exception ex);
}
