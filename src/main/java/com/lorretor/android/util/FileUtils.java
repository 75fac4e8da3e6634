package com.lorretor.android.util;

import android.content.Context;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Local cache path for a remote url: the file is named by the CRC-64 of the url, followed by
     * the url's file extension, so the same url always maps to the same file. The name is cut to
     * at most maxNameLength characters.
     */
    public static String createFilePathWithCRC(Context context, String url, int maxNameLength) {
        // Unsigned hex, so at most 16 characters and never a minus sign.
        String name = Long.toHexString(StringUtils.Crc64Long(url));

        String last = url == null ? "" : url;
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        last = last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // No dot, or a trailing dot, adds no extension.
        if (dot >= 0 && dot < last.length() - 1) {
            name += last.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        }

        // The cut can fall inside the extension.
        if (name.length() > maxNameLength) {
            name = name.substring(0, maxNameLength);
        }

        return new File(context.getCacheDir(), name).getAbsolutePath();
    }
}
