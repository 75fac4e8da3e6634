package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method named prefix + id name: setup (called with the view while inflating), onClick,
 * onCheckedChanged, onItemSelected (listeners of the view) or onMenuItemClick (menu item handler).
 * A given id replaces the id name taken from the method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMethod {
    /**
     * 0, the default, means no id was given; valid resource ids are never 0.
     */
    int id() default 0;
}
