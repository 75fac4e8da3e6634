package com.lorretor.android.parser;

import com.lorretor.android.parser.json.JSONParser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Value conversions shared by the parsers.
 */
public class ParserUtils {

    /**
     * Builds the map for a field declared with a concrete map type such as HashMap<String, Foo>.
     * Keys stay the JSON keys; each value is converted to the map's value type, and entries whose
     * value does not convert are left out.
     */
    public static Map parseHashMap(FieldWrapper field, JSONObject json) throws IllegalAccessException, InstantiationException {
        Class valueClass = Object.class;
        Type type = field.toField().getGenericType();
        if (type instanceof ParameterizedType) {
            // Index 1 is V of Map<K, V>. A type variable or wildcard there keeps Object, so values
            // are stored unconverted.
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            if (valueType instanceof Class) {
                valueClass = (Class) valueType;
            }
        }

        // Needs a concrete map class with a public no-argument constructor. A field declared as
        // plain Map throws InstantiationException here.
        Map map = (Map) field.getType().newInstance();
        Parser parser = new JSONParser();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, getValue(parser, valueClass, json.get(key)));
            } catch (Throwable e) {
                ParserLog.printStackTrace(e);
            }
        }
        return map;
    }

    /**
     * Converts a parsed value to clazz: null and JSON null give null, a value that already is a
     * clazz (or its boxed type) is returned as it is, a JSON object or array is handed to parser
     * when one is given, and anything else goes through clazz's String constructor.
     */
    public static Object getValue(Parser parser, Class clazz, Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // isInstance is false for every value when the class is primitive, so int is checked as
        // Integer.
        Class type = clazz.isPrimitive() ? boxedType(clazz) : clazz;
        if (type.isInstance(value)) {
            return value;
        }
        // Strings, numbers and booleans never reach the parser. For example, 5 for a String field
        // becomes "5" through String's String constructor.
        if (parser != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
            return parser.parse(clazz, value);
        }
        // For example, "12" for an int field gives new Integer("12"), which Field.set unboxes. A
        // type without a public String constructor throws NoSuchMethodException.
        return type.getConstructor(String.class).newInstance(value.toString());
    }

    /**
     * "int" gives java.lang.Integer, "char" java.lang.Character, any other primitive the class
     * with its capitalised name.
     */
    static Class boxedType(Class primitive) throws ClassNotFoundException {
        String name = primitive.getName();
        // int and char are spelled out because Integer and Character are not their capitalised
        // names; boolean gives java.lang.Boolean.
        if (name.equals("int")) {
            return Integer.class;
        } else if (name.equals("char")) {
            return Character.class;
        }
        return Class.forName("java.lang." + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }
}
