package com.privador.android.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class Logger {

    private String tag;

    Logger(@NonNull final Class clazz) {
        this.tag = clazz.getSimpleName();
    }

    void logDebug(@NonNull String message) {
    }

    void logDebugWithError(@NonNull String message, @Nullable final Throwable throwable) {
    }

    void logWarning(@NonNull String message) {
    }

    void logError(@NonNull String message) {
    }

    void logErrorWithThrowable(@Nullable String message, @Nullable Throwable tr) {
    }
}
