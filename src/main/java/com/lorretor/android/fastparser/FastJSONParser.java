/*
 * Maps fastjson trees onto Java objects by reflection. JSON text is parsed into a JSONObject or
 * JSONArray first. Objects then go through processJson, which walks the JSON keys, finds each one
 * in the field map from ClassFieldMap, and converts the value by its JSON kind and the field's
 * declared type. Nested objects and arrays recurse into parse, parseList, parseArray or parseMap,
 * so one top-level call can build a whole object graph. Inside processJson, parseList and
 * parseArray, errors are caught per field or per element and logged, leaving that slot unset
 * instead of stopping the parse.
 */
package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.FieldWrapper;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.parser.ParserLog;
import com.lorretor.android.parser.ParserUtils;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FastJSONParser<Result, InputType, ListInputType> implements Parser<Result, InputType, ListInputType> {

    /**
     * Creates the target through its public no-argument constructor. If that fails, the exceptions
     * are ignored and object stays null; the second parse then returns at once, so the caller
     * receives null.
     */
    public Result parse(Class entityClass, InputType data){

        Result object = null;

        try {
            object = (Result) entityClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        parse(object, data);

        return object;

    }

    /**
     * Accepts either JSON text or an already parsed JSONObject. Any other input type, a null
     * object, or text that fastjson parses to null leaves the object untouched.
     */
    public void parse(Result object, InputType data){

        JSONObject json = null;
        if( data instanceof String ){
            json = JSON.parseObject( (String) data );
        } else if( data instanceof JSONObject ){
            json = (JSONObject) data;
        }

        if( json == null || object == null )
            return;

        // The field map is keyed by JSON key, so processJson skips keys with no matching entry.
        processJson(object, json, ClassFieldMap.getFieldMap(object.getClass()));
    }

    /**
     * Builds a list of listClass, which needs a public no-argument constructor. When the list
     * cannot be created the result is null. When data is neither a String nor a JSONArray, the new
     * list comes back empty.
     */
    @Override
    public <P extends List<Result>> P parseList(Class listClass, Class entityClass, ListInputType data) {

        JSONArray json = null;
        if( data instanceof String ){
            json = JSON.parseArray((String) data);
        } else if( data instanceof JSONArray){
            json = (JSONArray) data;
        }

        List<Result> result = null;
        try {
            result = (List) listClass.newInstance();
        } catch (InstantiationException e) {
            ParserLog.printStackTrace(e);
            return (P) result;
        } catch (IllegalAccessException e) {
            ParserLog.printStackTrace(e);
            return (P) result;
        }

        if( json == null )
            return (P) result;

        for (int i = 0; i < json.size(); i++) {
            try {
                // Entity classes under java.lang, such as String or Integer, take the fastjson
                // element as-is with only a cast; any other class is parsed as a nested object. An
                // element that fails is logged and left out, so the list can be shorter than the
                // JSON array.
                if(entityClass.getName().startsWith("java.lang")) {
                    result.add((Result)json.get(i));
                } else {
                    result.add(this.parse(entityClass, (InputType) json.get(i)));
                }
            } catch (Throwable throwable) {
                ParserLog.printStackTrace(throwable);
            }
        }
        return (P) result;
    }

    /**
     * Only a JSONObject is accepted here. Text input, or a map class that cannot be instantiated,
     * yields null.
     */
    @Override
    public <Q extends Map> Q parseMap(FieldWrapper wrapper, InputType data) {

        if( data instanceof JSONObject){
            try {
                return (Q) parseHashMap(wrapper, (JSONObject) data);
            } catch (IllegalAccessException e) {
                ParserLog.printStackTrace(e);
            } catch (InstantiationException e) {
                ParserLog.printStackTrace(e);
            }
        }

        return null;
    }


    public static Map parseHashMap( FieldWrapper field, JSONObject json ) throws IllegalAccessException, InstantiationException {


        // The field must be declared with a parameterized type such as Map<String, Foo>; argument
        // 1 is taken as the value class, while keys stay as the JSON strings.
        ParameterizedType resultType = (ParameterizedType) field.toField().getGenericType();
        Class<?> clazz = (Class<?>) resultType.getActualTypeArguments()[1];


        // The declared field type itself is instantiated, so it must be a concrete Map class such
        // as HashMap, not the Map interface.
        Map map = (Map) field.getType().newInstance();

        for( String key : json.keySet() ){
            try {
                // Each value is converted to the value class by ParserUtils.getValue. An entry
                // whose conversion throws is dropped without logging.
                map.put(key, ParserUtils.getValue(null, clazz, json.get(key)));
            } catch (Throwable e){
            }
        }

        return map;
    }

    /**
     * Converts every element with ParserUtils.getValue into a new listClass instance. Unlike
     * parseList, any failure propagates to the caller instead of skipping the element.
     */
    public static List<?> parse(Parser parser, JSONArray array, Class listClass, Class entityClass) throws Throwable {
        List result =  (List<?>) listClass.newInstance();
        for(int i = 0; i < array.size(); i++){
            result.add(ParserUtils.getValue(null, entityClass, array.get(i)));
        }
        return result;
    }

    @Override
    public <P> P[] parseArray(Class<P> entityClass, ListInputType data) {
        // data must already be a JSONArray. The cast is unconditional, so JSON text is not
        // accepted here as it is in parseList.
        JSONArray json = (JSONArray) data;
        // The array is sized to the JSON array up front. A slot whose element fails to convert is
        // logged and keeps its default value.
        P[] result = (P[]) Array.newInstance(entityClass, json.size());
        for (int i = 0; i < json.size(); i++) {
            try {
                if(entityClass.getName().startsWith("java.lang")){
                    Array.set(result, i, json.get(i));
                } else {
                    Array.set(result, i, this.parse(entityClass, (InputType) json.get(i)));
                }
            } catch (Throwable throwable) {
                ParserLog.printStackTrace(throwable);
            }
        }
        return result;
    }

    /**
     * Finds the type argument bound by a generic superclass. Starting at startingClass, it climbs
     * until it reaches a class whose direct superclass is declared parameterized, then returns
     * that superclass's first argument; for class Foo extends Base<Bar> it returns Bar. It throws
     * when startingClass extends Object directly, and returns null if Object is reached first.
     * Object is recognised by simple name, and the result is a reflection Type that need not be a
     * Class.
     */
    public Object getClass(Class startingClass){
        if(Object.class.getSimpleName().equals(startingClass.getSuperclass().getSimpleName())){
            throw new IllegalArgumentException("Default constructor does not support direct instantiation");
        }

        Class theClass = startingClass;
        while(!Object.class.getSimpleName().equals(theClass.getSuperclass().getSimpleName())){
            boolean finished = false;
            if(theClass.getGenericSuperclass() instanceof ParameterizedType){
                finished = true;
            }

            if(finished) {
                break;
            } else {
                theClass = theClass.getSuperclass();
            }
        }

        if(theClass.getGenericSuperclass() instanceof ParameterizedType){
            ParameterizedType parametrizedType = (ParameterizedType) theClass.getGenericSuperclass();
            Object requestedType = parametrizedType.getActualTypeArguments()[0];
            return requestedType;
        }
        return null;
    }

    /**
     * Fills object from json and returns the same instance. For each key with a matching field,
     * the checks run in this order. First, a field with a handler on a non-FieldParsible object
     * receives the raw fastjson value. Next, a FieldParsible object may claim the key by returning
     * true from parseField. Otherwise the value is converted by its JSON kind. An exception for
     * one key is logged and the loop continues with the next key.
     */
    public Result processJson(Result object, JSONObject json, HashMap<String, FieldWrapper> map){
        for(String key : json.keySet()){

            try {

                Object value = json.get(key);
                FieldWrapper field = map.get(key);

                // skip if the field does not exist
                if( field == null )
                    continue;

                // Fields may be private, so access is opened before any set call.
                field.setAccessible(true);

                if (field.hasHandler() && !(object instanceof FieldParsible)) {
                    field.set(object, value);
                    continue;
                }

                if( !(object instanceof FieldParsible) || !((FieldParsible) object).parseField(key, new Setter(field.toField(), object), value) ) {

                    // Nested objects are handled three ways. Map fields become maps of converted
                    // values. A field typed by a type variable is parsed as the class getClass
                    // finds on the object's generic superclass. Any other field is parsed as its
                    // declared class.
                    if(value instanceof JSONObject ){

                        try {

                            if (ReflectionUtils.implementsInterface(field.toField(), "java.util.Map")) {

                                field.set( object, parseMap(field, (InputType) value) );

                            } else if(field.toField().getGenericType() instanceof TypeVariable){

                                Object parametizedSubclass = getClass(object.getClass());
                                field.set( object, parse((Class) parametizedSubclass, (InputType) value) );
                            } else {
                                field.set( object, parse(field.getType(), (InputType) value) );
                            }
                        } catch (IllegalAccessException e) {
                            ParserLog.printStackTrace(e);
                        }

                    } else if (value instanceof JSONArray ){

                        try {

                            // Array fields go to parseArray by component type. Other fields must
                            // be declared as a parameterized collection, whose first type argument
                            // becomes the element class.
                            if (field.toField().getType().isArray() ){
                                field.set( object, parseArray( field.toField().getType().getComponentType(), (ListInputType) value ) );
                            } else if(field.toField().getGenericType() instanceof TypeVariable){

                                // Here the type argument found by getClass must itself be
                                // parameterized, such as ArrayList<Bar> in Base<ArrayList<Bar>>.
                                // Its raw type is instantiated as the list and Bar becomes the
                                // element class.
                                ParameterizedType parametrizedType = (ParameterizedType) getClass(object.getClass());
                                Class entityClass = (Class) parametrizedType.getActualTypeArguments()[0];
                                field.set( object, parseList( (Class) parametrizedType.getRawType(), entityClass, (ListInputType) value ) );
                            } else {
                                ParameterizedType resultType = (ParameterizedType) field.toField().getGenericType();
                                Class<?> clazz = (Class<?>) resultType.getActualTypeArguments()[0];

                                field.set((Object) object, parseList(field.getType(), clazz, (ListInputType) value));
                            }
                        } catch (ClassCastException e) {
                            ParserLog.printStackTrace(e);
                        }

                    } else {
                        Constructor constr;

                        try {
                            // A primitive field name has its first letter capitalised to find its
                            // wrapper in java.lang, so boolean becomes Boolean and double becomes
                            // Double. int and char need the explicit mappings below because their
                            // wrapper names differ.
                            if (field.getType().isPrimitive()) {
                                String toWrap = field.getType().getName();
                                toWrap = toWrap.replaceFirst(toWrap.charAt(0) + "", new String(toWrap.charAt(0) + "").toUpperCase());

                                if(toWrap.equals("Int")){
                                    toWrap = "Integer";
                                } else if(toWrap.equals("Char")){
                                    toWrap = "Character";
                                }

                                // The wrapper is built through its String constructor from
                                // value.toString(), so a JSON number 5 in an int field becomes
                                // Integer of "5"; Field.set then unboxes it.
                                constr = Class.forName("java.lang." + toWrap).getConstructor(String.class);
                            } else if (field.getType().equals(java.util.Date.class)) {

                                // Dates are parsed with DateFormat.getInstance(), the default
                                // locale's short date-and-time style. Other text formats raise
                                // ParseException, which is logged, and the field stays unset;
                                // continue skips the constructor step.
                                DateFormat format = DateFormat.getInstance();
                                field.set(object, format.parse(value.toString()));
                                continue;
                            } else {
                                // Other types, such as String or BigDecimal, need a public
                                // constructor taking a String. Without one, NoSuchMethodException
                                // is logged.
                                constr = field.getType().getConstructor(String.class);
                            }
                            field.set(object, constr.newInstance(value.toString()));
                        } catch (InstantiationException e) {
                            ParserLog.printStackTrace(e);
                        } catch (InvocationTargetException e) {
                            ParserLog.printStackTrace(e);
                        } catch (NoSuchMethodException e) {
                            ParserLog.printStackTrace(e);
                        } catch (ClassNotFoundException e) {
                            ParserLog.printStackTrace(e);
                        } catch (ParseException e) {
                            ParserLog.printStackTrace(e);
                        }
                    }
                }

            } catch (Throwable e) {
                ParserLog.printStackTrace(e);
            }
        }

        return object;
    }
}
