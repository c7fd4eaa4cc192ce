/*
 * Each constant carries the fixed string that getValue returns; for ERROR that string is the
 * four-letter "Erro".
 */
package com.privador.android.sdk;

enum MessageType implements EnumValue {
    C_REQ("CReq"),
    C_RES("CRes"),
    ERROR("Erro");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
