package com.lorretor.android.parser;

/**
 * Converts the raw parsed value of one key into the value stored in the field, see
 * {@link ClassFieldMap#putHandler(Class, String, FieldHandler)}.
 */
public interface FieldHandler<IN, OUT> {

    /**
     * The returned value must fit the field's type, or Field.set throws IllegalArgumentException.
     */
    OUT handleData(IN data);
}
