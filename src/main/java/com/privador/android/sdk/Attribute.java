/*
 * Holds one named attribute: its spec, the reflective Method paired with it, and a Value. The
 * Value carries either a string result or a coded reason why no value exists, and it prints
 * whichever one applies.
 */
package com.privador.android.sdk;

import java.lang.reflect.Method;

class Attribute {
    final String name;
    final AttributeSpec spec;
    final Method method;
    /**
     * Starts as null and is not set by the constructor; getValue() returns whatever it holds at
     * the time of the call.
     */
    Value value;

    Attribute(String name, AttributeSpec spec, Method method) {
        this.name = name;
        this.spec = spec;
        this.method = method;
    }

    String getName() {
        return name;
    }

    Value getValue() {
        return value;
    }

    /**
     * Each constructor fills only one of its two fields, so an instance holds either a string or a
     * reason.
     */
    public static class Value {
        private String value;
        private NoValueReason noValueReason;

        Value(String value) {
            this.value = value;
        }

        Value(NoValueReason noValueReason) {
            this.noValueReason = noValueReason;
        }

        /**
         * A reason-only instance reports false here because its string field stays null.
         */
        boolean hasValue() {
            return value != null;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // A reason takes precedence over the string. For example,
            // Value(PERMISSION_NOT_GRANTED) prints RE03, while hasValue() returns false.
            return noValueReason != null ? noValueReason.getCode() : value;
        }

        public enum NoValueReason {
            MARKET_OR_REGIONAL_RESTRICTION("RE01"),
            NOT_SUPPORTED_BY_PLATFORM_VERSION("RE02"),
            PERMISSION_NOT_GRANTED("RE03");

            private String code;

            NoValueReason(String code) {
                this.code = code;
            }

            public String getCode() {
                return code;
            }
        }

    }

    enum ReturnType {
        BOOLEAN, STRING
    }
}
