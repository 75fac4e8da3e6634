package com.lorretor.android.parser;

import com.lorretor.android.reflection.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Will use reflection to merge T fromCopy into T toCopyTo. Only the non-null fields of fromCopy are copied.
 */
public class ObjectMerger<T> {

    public void mergeObjects(T toCopyTo, T fromCopy){
        // A null on either side makes the merge do nothing.
        if(toCopyTo == null || fromCopy == null){
            return;
        }else {
            // Fields are collected from the class of toCopyTo, so fromCopy must have those fields
            // as well.
            ArrayList<Field> fields = ReflectionUtils.getAllFields(new ArrayList<Field>(),
                    toCopyTo.getClass());

            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    Object o = field.get(fromCopy);
                    // Null fields in fromCopy never overwrite the target, so a merge can only fill
                    // in or replace values.
                    if(o != null) {
                        field.set(toCopyTo, o);
                    }
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
        }
    }
}
