package com.lorretor.android.parser;

import java.lang.reflect.Field;

/**
 * Writes one field of one object; handed to {@link FieldParsible#parseField}.
 */
public class Setter {

    private final Field mField;
    private final Object mTarget;

    public Setter(Field field, Object target) {
        mField = field;
        mTarget = target;
    }

    /**
     * A value of the wrong type is logged and leaves the field unchanged.
     */
    public void set(Object value) {
        try {
            // A private field needs this before set, or set throws IllegalAccessException.
            mField.setAccessible(true);
            mField.set(mTarget, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            ParserLog.printStackTrace(e);
        }
    }
}
