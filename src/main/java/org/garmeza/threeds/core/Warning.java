/*
 * An immutable warning with an id, a message and a severity. Severity is declared in the order
 * LOW, MEDIUM, HIGH, so compareTo and ordinal rank HIGH above MEDIUM.
 */
package org.garmeza.threeds.core;

/**
 * A warning about the SDK's environment (for example a tampered device).
 */
public class Warning {

    public enum Severity {
        LOW, MEDIUM, HIGH
    }

    private final String id;
    private final String message;
    private final Severity severity;

    public Warning(String id, String message, Severity severity) {
        this.id = id;
        this.message = message;
        this.severity = severity;
    }

    public String getID() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }
}
