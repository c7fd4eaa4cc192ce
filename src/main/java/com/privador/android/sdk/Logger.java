/*
 * Thin wrapper over android.util.Log that tags every message with the simple name of the class
 * given at construction. The debug, warn and error methods are aliases that delegate to the
 * matching log methods, so both sets of names produce identical output.
 */
package com.privador.android.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

class Logger {

    private String tag;

    Logger(@NonNull final Class clazz) {
        this.tag = clazz.getSimpleName();
    }

    void logDebug(@NonNull String message) {
        Log.d(tag, message);
    }

    void logDebugWithError(@NonNull String message, @Nullable final Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    void logWarning(@NonNull String message) {
        Log.w(tag, message);
    }

    void logError(@NonNull String message) {
        Log.e(tag, message);
    }

    /**
     * The message and the throwable are both passed to Log.e as they are, even when null.
     */
    void logErrorWithThrowable(@Nullable String message, @Nullable Throwable tr) {
        Log.e(tag, message, tr);
    }

    void debug(@NonNull String message) {
        logDebug(message);
    }

    void warn(@NonNull String message) {
        logWarning(message);
    }

    void error(@NonNull String message) {
        logError(message);
    }

    void error(@Nullable String message, @Nullable Throwable tr) {
        logErrorWithThrowable(message, tr);
    }
}
