package com.privador.android.sdk;

import android.os.Build;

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
     * Defaults: minimum SDK level FROYO, permission "NP" (none), maximum SDK level -1 (none),
     * STRING return type, default value "<n/a>".
     */
    int minSdkVersion() default Build.VERSION_CODES.FROYO;
    String key();
    String label();
    String permission() default "NP";
    int maxSdkVersion() default -1;
    Attribute.ReturnType returnType() default Attribute.ReturnType.STRING;
    String defaultValue() default "<n/a>";
}
