package com.lorretor.android.parser;

import java.util.List;
import java.util.Map;

/**
 * Fills objects of type Result from an InputType (one object) or a ListInputType (many objects).
 */
public interface Parser<Result, InputType, ListInputType> {

    /**
     * Creates an instance of clazz and fills it from input; null when clazz cannot be instantiated.
     */
    Result parse(Class clazz, InputType input);

    /**
     * Fills an existing result from input instead of creating a new instance of a class.
     */
    void parse(Result result, InputType input);

    <P extends List<Result>> P parseList(Class listClass, Class clazz, ListInputType input);

    <Q extends Map> Q parseMap(FieldWrapper wrapper, InputType input);

    <P> P[] parseArray(Class<P> clazz, ListInputType input);
}
