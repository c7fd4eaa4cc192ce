/*
 * The four kinds of challenge-screen button: submit, resend, cancel and continue.
 */
package org.garmeza.threeds.core.ui;

public enum ButtonType {
    SUBMIT, RESEND, CANCEL, CONTINUE
}
