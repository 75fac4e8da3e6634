/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): marks a
 * field that is stored as a column of its class's table; name defaults to the field name.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";
}
