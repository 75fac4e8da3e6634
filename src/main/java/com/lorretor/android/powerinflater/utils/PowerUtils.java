/*
 * Reflection helpers that derive field names from method names and collect fields holding plain
 * data or views of a given class, walking up the class hierarchy until a class from an android
 * package is reached.
 */
package com.lorretor.android.powerinflater.utils;

import com.lorretor.android.powerinflater.objectparsing.MethodParser;
import com.lorretor.android.powerinflater.objectparsing.ParserMap;
import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.List;

public class PowerUtils {
    /**
     * Derives a field name from a method name after stripping the given prefixes.
     */
    public static String getFieldFromMethod(Class objectType, String methodName, boolean cameCaseText, String... stripTextAndSet) {
        String strippedTextAndDashes = methodName;
        
        // Each prefix is tested against the result of the previous one, and replaceFirst reads it
        // as a regular expression.
        for (String stripper : stripTextAndSet) {
            if (strippedTextAndDashes.startsWith(stripper)) {
                strippedTextAndDashes = strippedTextAndDashes.replaceFirst(stripper, "");
            }
        }
        
        MethodParser methodParser = ParserMap.getSharedInstance().get(objectType);
        
        String editTextName;
        if (methodParser != null) {
            editTextName = methodParser.getFieldNameFromMethod(strippedTextAndDashes);
        } else {
            // Without a registered parser the first letter is lower-cased, e.g. "setFirstName"
            // with prefix "set" gives "firstName"; a name stripped to empty throws
            // StringIndexOutOfBoundsException here.
            String firstLetter = strippedTextAndDashes.substring(0, 1);
            editTextName = strippedTextAndDashes.replaceFirst(firstLetter, firstLetter.toLowerCase());
        }
        return editTextName;
    }
    
    public static List<Field> getAllFieldsWithPrimitive(String targetViewClass, List<Field> fields, Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (isData(field.getType().getName()) ||
                    ReflectionUtils.isClassChild(field.getType(), targetViewClass)) {
                fields.add(field);
            }
        }

        // Fields go into the caller's list, subclass first, then each superclass, stopping when
        // the superclass is null or its name starts with "android".
        if (type.getSuperclass() != null && !type.getSuperclass().getName().startsWith("android")) {
            fields = getAllFieldsWithPrimitive(targetViewClass, fields, type.getSuperclass());
        }

        return fields;
    }
    
    public static boolean isData(String className) {
        // Lower-casing first makes every comparison case-insensitive, so "java.lang.Integer"
        // matches the prefix and "[I" matches as "[i".
        className = className.toLowerCase();
        return className.startsWith("java.lang") || className.equals("boolean") || className.equals("int") || className.equals("char")
                || className.equals("long") || className.equals("double") || className.equals("string") || className.contains("float")
                || className.equalsIgnoreCase("[I") || className.equalsIgnoreCase("[F") || className.equalsIgnoreCase("[S")
                || className.equalsIgnoreCase("[D") || className.equalsIgnoreCase("[C") || className.equalsIgnoreCase("[L");
    }
}
