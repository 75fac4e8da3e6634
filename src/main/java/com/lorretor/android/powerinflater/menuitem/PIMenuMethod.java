package com.lorretor.android.powerinflater.menuitem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an onMenuItemClick + id name handler. A given menuId replaces the id name taken from the
 * method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMenuMethod {
    /**
     * 0, the default, means no id was given, so the method name supplies it.
     */
    int menuId() default 0;
}
