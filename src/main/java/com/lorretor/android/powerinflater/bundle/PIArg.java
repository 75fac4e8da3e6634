package com.lorretor.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that Bundler.loadBundle fills from an arguments Bundle. The key is argName, or the
 * field name without a leading "m" (mTitle reads "Title"). required and nonNull are checked only
 * while Bundler.setsUseConstraints(true) is on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIArg {
    String argName() default "";

    /**
     * Reported only when the key is absent; a key put with null counts as present.
     */
    boolean required() default false;

    /**
     * The field is still set to null; the check only reports.
     */
    boolean nonNull() default false;
}
