/*
 * Shared accessor for the code value carried by enums such as MessageType.
 */
package com.privador.android.sdk;

interface EnumValue {
    Object getValue();
}
