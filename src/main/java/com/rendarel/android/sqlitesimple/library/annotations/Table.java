/*
 * Declares a class-level annotation kept at runtime, so reflection can read a table name from an
 * annotated type.
 */
package com.rendarel.android.sqlitesimple.library.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * Defaults to an empty string when unset.
     */
    public String name() default "";
}
