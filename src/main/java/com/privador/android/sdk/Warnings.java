/*
 * Each constant pairs the resource id of its message string with a severity. getId returns the
 * constant's name, so SW01 reports the id "SW01", and renaming a constant changes the id it
 * reports.
 */
package com.privador.android.sdk;

import org.garmeza.threeds.core.Warning;

/**
 * Device warnings reported by the service; the name is the warning id.
 */
enum Warnings {
    /**
     * All of them are HIGH except SW04, which is MEDIUM.
     */
    SW01(R.string.warning_sw01, Warning.Severity.HIGH),
    SW02(R.string.warning_sw02, Warning.Severity.HIGH),
    SW03(R.string.warning_sw03, Warning.Severity.HIGH),
    SW04(R.string.warning_sw04, Warning.Severity.MEDIUM),
    SW05(R.string.warning_sw05, Warning.Severity.HIGH);

    private final int messageId;
    private final Warning.Severity severity;

    Warnings(int messageId, Warning.Severity severity) {
        this.messageId = messageId;
        this.severity = severity;
    }

    String getId() {
        return name();
    }

    int getMessageId() {
        return messageId;
    }

    Warning.Severity getSeverity() {
        return severity;
    }
}
