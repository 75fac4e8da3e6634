package com.lorretor.android.parser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Per class, the map of parsed keys (the field names) to fields, built once and shared by the
 * parsers. Inherited fields are included; a subclass field hides a superclass field of the same
 * name. Static and synthetic fields are left out.
 */
public class ClassFieldMap {

    /**
     * Entries are only added, never removed, so each class is scanned once.
     */
    private static final HashMap<Class, HashMap<String, FieldWrapper>> sFieldMaps = new HashMap<>();

    public static synchronized HashMap<String, FieldWrapper> getFieldMap(Class clazz) {
        HashMap<String, FieldWrapper> map = sFieldMaps.get(clazz);
        if (map == null) {
            map = new HashMap<>();
            // Walks from clazz upward, so a subclass field is put first and containsKey keeps it
            // over a same-named superclass field.
            for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Synthetic fields, such as an inner class's reference to its outer instance,
                    // are not data.
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                            || map.containsKey(field.getName())) {
                        continue;
                    }
                    map.put(field.getName(), new FieldWrapper(field));
                }
            }
            // Callers get this cached map itself, so a change to it affects every later caller.
            sFieldMaps.put(clazz, map);
        }
        return map;
    }

    /**
     * Registers the handler for key on clazz, replacing any earlier one; a key that names no field
     * is ignored.
     */
    public static synchronized void putHandler(Class clazz, String key, FieldHandler handler) {
        FieldWrapper wrapper = getFieldMap(clazz).get(key);
        if (wrapper != null) {
            wrapper.setHandler(handler);
        } else {
            // Logged rather than thrown, so a wrong key does not stop the caller.
            ParserLog.printStackTrace(new NoSuchFieldException(clazz.getName() + "." + key));
        }
    }
}
