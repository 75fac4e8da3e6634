/*
 * Walks PowerInflater.getHierarchy for the target's class and checks each declared field for the
 * annotations. Every Bundle key comes from getKey, so saving and loading agree. loadBundle writes
 * every value that is present and collects constraint violations as it goes. setValue converts
 * numbers to the field's width before the type check. createBundle picks the Bundle put method
 * from each value's runtime type.
 */
package com.lorretor.android.powerinflater.bundle;

import android.os.Bundle;
import android.os.Parcelable;

import com.lorretor.android.powerinflater.view.PowerInflater;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies Bundle entries into @PIArg and @PISave fields, and @PISave fields into a Bundle. Fields of
 * superclasses are included.
 */
public class Bundler {

    /**
     * While this is off, loadBundle still collects violations but drops them.
     */
    private static boolean sUseConstraints = false;

    /**
     * With constraints on, loadBundle throws IllegalArgumentException naming every required
     * argument that is missing and every nonNull argument that is null.
     */
    public static void setsUseConstraints(boolean useConstraints) {
        sUseConstraints = useConstraints;
    }

    /**
     * Fills the @PIArg and @PISave fields whose keys the bundle holds; other fields keep their
     * values. A null bundle holds no keys.
     */
    public static void loadBundle(Object target, Bundle bundle) {
        // Violations are gathered across the whole hierarchy so one exception lists every problem.
        List<String> violations = new ArrayList<>();
        for (Class<?> type : PowerInflater.getHierarchy(target.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                PIArg arg = field.getAnnotation(PIArg.class);
                if (arg == null && !field.isAnnotationPresent(PISave.class)) {
                    continue;
                }
                String key = getKey(field, arg);
                // An absent key leaves the field's current value, such as a default set where the
                // field is declared.
                if (bundle == null || !bundle.containsKey(key)) {
                    if (arg != null && arg.required()) {
                        violations.add("missing required argument \"" + key + "\"");
                    }
                    continue;
                }
                Object value = bundle.get(key);
                // A null value still gets written below; nonNull only records the violation.
                if (value == null && arg != null && arg.nonNull()) {
                    violations.add("argument \"" + key + "\" is null");
                }
                // A type mismatch throws IllegalArgumentException here whether or not constraints
                // are on.
                setValue(field, target, value);
            }
        }
        // The throw comes after the loop, so every field found in the bundle has already been
        // written when it leaves.
        if (sUseConstraints && !violations.isEmpty()) {
            throw new IllegalArgumentException(target.getClass().getName() + ": " + violations);
        }
    }

    /**
     * A Bundle holding every @PISave field under its key.
     */
    public static Bundle createBundle(Object target) {
        Bundle bundle = new Bundle();
        for (Class<?> type : PowerInflater.getHierarchy(target.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(PISave.class)) {
                    try {
                        field.setAccessible(true);
                        // Without a PIArg passed in, the key always comes from the field name.
                        put(bundle, getKey(field, null), field.get(target));
                    } catch (IllegalAccessException e) {
                        // An access failure after setAccessible(true) is raised as an
                        // IllegalStateException rather than skipped.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * argName when given, else the field name with a leading "m" dropped before a capital letter:
     * mTitle reads "Title", while userId and isLogin are used as they are.
     */
    public static String getKey(Field field, PIArg arg) {
        // An empty argName, which is the annotation's default, falls through to the field name.
        if (arg != null && arg.argName().length() > 0) {
            return arg.argName();
        }
        String name = field.getName();
        // The length check keeps a field named just "m" unchanged; "mURL" gives "URL".
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            return name.substring(1);
        }
        return name;
    }

    private static void setValue(Field field, Object target, Object value) {
        Class<?> type = field.getType();
        if (value == null) {
            // A primitive field keeps its value.
            if (!type.isPrimitive()) {
                // A reference field is set to null explicitly rather than being left as it was.
                PowerInflater.setField(field, target, null);
            }
            return;
        }
        // For example, putInt(3) for a double field becomes 3.0. A long of 5000000000 for an int
        // field narrows to 705032704.
        if (value instanceof Number && !type.isInstance(value)) {
            value = convertNumber((Number) value, type);
        }
        // Class.isInstance is false for every primitive class, so primitive fields need the
        // matching wrapper; a Boolean for an int field fails here.
        if (type.isPrimitive() ? !isBoxOf(type, value) : !type.isInstance(value)) {
            throw new IllegalArgumentException("Value of \"" + field.getName() + "\" is a " + value.getClass().getName()
                    + ", field " + field.getDeclaringClass().getSimpleName() + "." + field.getName() + " is " + type.getName());
        }
        PowerInflater.setField(field, target, value);
    }

    /**
     * A number put with another width, such as putInt for a double field, is converted to the
     * field's type.
     */
    private static Object convertNumber(Number number, Class<?> type) {
        if (type == double.class || type == Double.class) return number.doubleValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == short.class || type == Short.class) return number.shortValue();
        if (type == byte.class || type == Byte.class) return number.byteValue();
        // Other field types, such as char or boolean, get the number unchanged and then fail the
        // type check.
        return number;
    }

    private static boolean isBoxOf(Class<?> primitive, Object value) {
        return (primitive == boolean.class && value instanceof Boolean)
                || (primitive == int.class && value instanceof Integer)
                || (primitive == long.class && value instanceof Long)
                || (primitive == double.class && value instanceof Double)
                || (primitive == float.class && value instanceof Float)
                || (primitive == short.class && value instanceof Short)
                || (primitive == byte.class && value instanceof Byte)
                || (primitive == char.class && value instanceof Character);
    }

    private static void put(Bundle bundle, String key, Object value) {
        if (value == null) {
            // A null field is saved as a null String under its key. loadBundle then writes null
            // back into reference fields and leaves primitives as they are.
            bundle.putString(key, null);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Short) {
            bundle.putShort(key, (Short) value);
        } else if (value instanceof Byte) {
            bundle.putByte(key, (Byte) value);
        } else if (value instanceof Character) {
            bundle.putChar(key, (Character) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Bundle) {
            bundle.putBundle(key, (Bundle) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(key, (CharSequence) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("\"" + key + "\" holds a " + value.getClass().getName() + ", which a Bundle cannot save");
        }
    }
}
