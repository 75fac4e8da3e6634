package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldWrapper;
import com.lorretor.android.parser.ParserLog;

import java.util.Map;

/**
 * The reverse of FastJSONParser: writes an object's fields into a JSONObject under the keys the
 * parser reads them from (the field names, see ClassFieldMap).
 */
public class FastJSON {

    /**
     * Every field is written, null ones included; values that are not plain JSON values (lists,
     * maps, other objects) are converted with fastjson. A null object gives null.
     */
    public static JSONObject toJSON(Object object) {
        if (object == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        // Includes inherited fields and leaves out static and synthetic ones, as ClassFieldMap
        // does.
        for (Map.Entry<String, FieldWrapper> entry : ClassFieldMap.getFieldMap(object.getClass()).entrySet()) {
            FieldWrapper field = entry.getValue();
            try {
                // Private fields are read too, so access is requested before get.
                field.setAccessible(true);
                Object value = field.toField().get(object);
                // Null needs no conversion. The key is still put, with a null value.
                json.put(entry.getKey(), value == null ? null : JSON.toJSON(value));
            } catch (Throwable e) {
                // A field that cannot be read or converted is logged and left out. The remaining
                // fields are still written.
                ParserLog.printStackTrace(e);
            }
        }
        return json;
    }
}
