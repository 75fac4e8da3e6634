/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): a Model
 * class marked with it gets no table. Not inherited, so subclasses of a marked class have tables
 * holding the marked class's columns too.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Ignore {
}
