/*
 * Marks a field with format limits (lengths, pattern, field type, length unit and inclusion) and
 * is kept at runtime so reflection can read it. By default the maximum length is Integer.MAX_VALUE
 * and the minimum is -1.
 */
package com.privador.android.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@interface FormatValidation
{
    int maxLength() default Integer.MAX_VALUE;

    int minLength() default -1;

    String pattern() default "";

    ResponseFieldType fieldType() default ResponseFieldType.STRING;

    Units units() default Units.symbols;

    InclusionType inclusion() default InclusionType.OPTIONAL;

    enum Units
    {
        symbols,
        bytes
    }

    enum InclusionType
    {
        REQUIRED,
        CONDITIONAL,
        OPTIONAL
    }
}
