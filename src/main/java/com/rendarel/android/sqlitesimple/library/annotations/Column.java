/*
 * Declares a field annotation that stays visible at runtime, so reflection can read a column's
 * name, its autoincrement and primary-key flags, and its type.
 */
package com.rendarel.android.sqlitesimple.library.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    public String name() default "";

    public boolean isAutoincrement() default false;

    public boolean isPrimaryKey() default false;

    /**
     * Defaults to the literal "AUTO_ASSIGN" when no type is given.
     */
    public String type() default "AUTO_ASSIGN";
}
