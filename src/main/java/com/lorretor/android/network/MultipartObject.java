package com.lorretor.android.network;

/**
 * One part of a multipart body: a text value, or when isFile the path of a file to send.
 */
public class MultipartObject {

    private final String mName;
    private final String mValue;
    private final boolean mIsFile;

    /**
     * When isFile is true, value is the file's path, not its contents. Nothing is read here.
     */
    public MultipartObject(String name, String value, boolean isFile) {
        mName = name;
        mValue = value;
        mIsFile = isFile;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public boolean isFile() {
        return mIsFile;
    }
}
