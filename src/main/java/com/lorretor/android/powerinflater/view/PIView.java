package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that PowerInflater fills with a view of the inflated layout. Without an id the
 * view whose id name equals the field name is bound; a field whose view is absent stays null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIView {
    /**
     * 0 means no explicit id; the field name is then looked up as an id resource name.
     */
    int id() default 0;
}
