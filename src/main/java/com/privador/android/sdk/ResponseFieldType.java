/*
 * The kinds of value a response field can hold.
 */
package com.privador.android.sdk;

enum ResponseFieldType {
    STRING,
    UUID,
    NUMBER,
    BOOLEAN,
    ARRAY,
    OBJECT,
    COMPLEX
}
