package com.privador.android.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the annotation be read by reflection on methods.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@interface AttributeSpec {
    /**
     * Defaults: max length 8, category "NP", index -1, STRING return type, placeholder "<n/a>".
     */
    int maxLength() default 8;
    String key();
    String label();
    String category() default "NP";
    int index() default -1;
    Attribute.ReturnType returnType() default Attribute.ReturnType.STRING;
    String defaultValue() default "<n/a>";
}
