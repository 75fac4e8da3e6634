package com.lorretor.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field written by Bundler.createBundle and read back by Bundler.loadBundle, under the same
 * key rule as PIArg.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PISave {
}
