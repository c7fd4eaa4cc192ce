package com.privador.android.sdk;

import java.util.Locale;

/**
 * A Content-Type header reduced to its lower-cased type and subtype; parameters are dropped.
 */
final class ContentType {
    private final String type;
    private final String subtype;

    private ContentType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * "application/jose; charset=UTF-8" gives application and jose. null or a value without
     * type/subtype gives null.
     */
    static ContentType parse(String header) {
        if (header == null) {
            return null;
        }
        String[] parts = header.split(";", -1)[0].trim().toLowerCase(Locale.US).split("/");
        if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
            return null;
        }
        return new ContentType(parts[0].trim(), parts[1].trim());
    }

    String getType() {
        return type;
    }

    String getSubtype() {
        return subtype;
    }
}
