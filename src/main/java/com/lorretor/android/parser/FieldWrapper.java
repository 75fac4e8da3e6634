package com.lorretor.android.parser;

import java.lang.reflect.Field;

/**
 * A field of a parsed class, with the FieldHandler registered for its key if there is one.
 */
public class FieldWrapper {

    private final Field mField;
    /**
     * Volatile so that a handler set on one thread is seen by parsers running on others.
     */
    private volatile FieldHandler mHandler;

    public FieldWrapper(Field field) {
        mField = field;
    }

    public Field toField() {
        return mField;
    }

    public Class getType() {
        return mField.getType();
    }

    public void setAccessible(boolean accessible) {
        mField.setAccessible(accessible);
    }

    public boolean hasHandler() {
        return mHandler != null;
    }

    void setHandler(FieldHandler handler) {
        mHandler = handler;
    }

    /**
     * Stores value in the field of target, passed through the handler first when there is one.
     */
    @SuppressWarnings("unchecked")
    public void set(Object target, Object value) throws IllegalAccessException {
        // Read once so that the null check and the call use the same handler, even if setHandler
        // runs in between.
        FieldHandler handler = mHandler;
        mField.set(target, handler != null ? handler.handleData(value) : value);
    }
}
