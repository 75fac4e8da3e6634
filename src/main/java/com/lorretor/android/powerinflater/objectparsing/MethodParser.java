package com.lorretor.android.powerinflater.objectparsing;

/**
 * Maps a method name, with its prefix already stripped, to a field or id name for one class.
 */
public interface MethodParser {
    /**
     * From onClickSaveButton it gets "SaveButton" and returns the name to look up.
     */
    String getFieldNameFromMethod(String strippedMethodName);
}
