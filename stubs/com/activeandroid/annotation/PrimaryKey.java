/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): marks a
 * @Column field as part of its table's key; several marked fields make a composite key.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
}
