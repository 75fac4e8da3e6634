package com.lorretor.android.reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reflection helpers.
 */
public class ReflectionUtils {

    /**
     * True when the field's type is the named interface or implements it, directly or through a
     * superclass or superinterface.
     */
    public static boolean implementsInterface(Field field, String interfaceName) {
        return implementsInterface(field.getType(), interfaceName);
    }

    /**
     * Searches interfaces recursively, then superclasses, so an interface inherited at any depth
     * is found by its fully qualified name.
     */
    private static boolean implementsInterface(Class type, String interfaceName) {
        if (type == null) {
            return false;
        }
        // A class with that name does not count; only an interface does.
        if (type.isInterface() && type.getName().equals(interfaceName)) {
            return true;
        }
        for (Class iface : type.getInterfaces()) {
            if (implementsInterface(iface, interfaceName)) {
                return true;
            }
        }
        return implementsInterface(type.getSuperclass(), interfaceName);
    }

    /**
     * Adds the declared fields of the class and of all its superclasses to fields, and returns
     * fields.
     */
    public static ArrayList<Field> getAllFields(ArrayList<Field> fields, Class type) {
        // Object's fields are left out. Fields go in subclass first, and a field hidden by a
        // subclass field appears twice.
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        return fields;
    }

    /**
     * True when the class, or one of its superclasses, has the given fully qualified name.
     */
    public static boolean isClassChild(Class type, String className) {
        // The class itself counts, and names are compared in full.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
