/*
 * Static helpers for hex and Base64 text, SHA-256 digests and small string formatting; sha256Hex
 * and sha256HexOfString pass their digest bytes through toHex, and the other helpers stand alone.
 */
package com.privador.android.sdk;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Locale;

final class Base64Utils {
    static String CHARSET = "UTF-8";

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the result is twice the
     * array length; for example byte 0xAB (-85) gives "a" from the shifted and masked value and
     * "b" from the low nibble, yielding "ab".
     */
    static String toHex(byte[] array) {
        int len = array.length;
        StringBuilder buf = new StringBuilder(2 * len);
        for (int i = 0; i < len; i++) {
            // The mask drops the sign bits that the shift copies in for negative bytes.
            buf.append(Integer.toHexString((array[i] >> 4) & 0xf));
            buf.append(Integer.toHexString(array[i] & 0xf));
        }
        return buf.toString();
    }

    static String floatToString(float value) {
        return String.valueOf(value).replace(",", "");
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    static String decodeBase64(String encodedStr) {
        return decodeBase64WithFlags(encodedStr, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * URL-safe decoding expects '-' and '_' in place of '+' and '/'; Android's Base64.decode
     * throws IllegalArgumentException on malformed input, and the decoded bytes are read as UTF-8.
     */
    static String decodeBase64WithFlags(String encodedStr, int flags) {
        if (encodedStr == null) {
            throw new IllegalArgumentException("encodedStr should not be null");
        }
        byte[] bytes = Base64.decode(encodedStr, flags);
        // convert to a String
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // will never happen
            throw new RuntimeException(e);
        }
    }

    static String sha256Hex(byte[] source) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        digest.reset();
        // A SHA-256 digest is 32 bytes, so the hex string is always 64 characters.
        return toHex(digest.digest(source));
    }

    static String sha256HexOfString(String source) {
        byte[] bytes = source.getBytes();
        return sha256Hex(bytes);
    }

    /**
     * Null counts as the empty string, so null and "" compare equal and both sort before any
     * non-empty string.
     */
    static final Comparator<String> HEX_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String s, String s2) {
            return Base64Utils.nullToEmpty(s).compareTo(Base64Utils.nullToEmpty(s2));
        }
    };

    static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Rounds to three decimals with a dot separator, for example 3.14159 gives "3.142".
     */
    static String formatDecimal(double value) {
        return String.format(Locale.US, "%.3f", value).replace(",", ".");
    }
}
