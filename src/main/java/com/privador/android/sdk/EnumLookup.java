/*
 * Maps raw protocol values back to enum constants. It also tests membership in two fixed groups:
 * the transaction statuses AUTHENTICATED and NOT_AUTHENTICATED, and the message types C_RES and
 * ERROR.
 */
package com.privador.android.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class EnumLookup {

    private static final List<TransactionStatus> AUTHENTICATION_STATUSES = new ArrayList<>(Arrays.asList(
            TransactionStatus.AUTHENTICATED,
            TransactionStatus.NOT_AUTHENTICATED
    ));
    private static final List<MessageType> RESULT_MESSAGE_TYPES = new ArrayList<>(Arrays.asList(
            MessageType.C_RES,
            MessageType.ERROR
    ));

    /**
     * A linear scan using equals, so the value must match getValue in both type and content. A
     * String "1" never matches an Integer 1, and no match, including a null value, returns null.
     */
    static <E extends Enum<E> & EnumValue> E fromValue(Class<E> clazz, Object value) {
        final E[] values = clazz.getEnumConstants();
        for (E v : values) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    static boolean isAuthenticationStatus(final TransactionStatus status) {
        return AUTHENTICATION_STATUSES.contains(status);
    }

    static boolean isResultMessageType(final MessageType messageType) {
        return RESULT_MESSAGE_TYPES.contains(messageType);
    }
}
