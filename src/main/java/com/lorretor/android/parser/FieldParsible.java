package com.lorretor.android.parser;

/**
 * Implemented by objects that parse some of their keys themselves.
 */
public interface FieldParsible {

    /**
     * @param key The key being parsed.
     * @param setter Writes the field mapped to the key on this object.
     * @param value The raw parsed value.
     * @return true when the object handled the key, false to let the parser handle it.
     */
    boolean parseField(String key, Setter setter, Object value);
}
