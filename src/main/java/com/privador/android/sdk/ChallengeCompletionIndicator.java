/*
 * Whether the challenge is completed, given as the letter Y or N that getValue returns.
 */
package com.privador.android.sdk;

enum ChallengeCompletionIndicator implements EnumValue {
    COMPLETED("Y"),
    NOT_COMPLETED("N");

    private final String value;

    ChallengeCompletionIndicator(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
