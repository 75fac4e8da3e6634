package com.lorretor.android.volley;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * A multipart/form-data body made of text and file parts. The body is closed after the part
 * added as the last one; asking for the content type or the body before that closes it too.
 */
public class SimpleMultipartEntity {

    /**
     * Text parts declare UTF-8 so non-ASCII values keep their bytes.
     */
    private static final ContentType TEXT = ContentType.create("text/plain", Charset.forName("UTF-8"));

    private final MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create()
            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
            .setCharset(Charset.forName("UTF-8"));
    private HttpEntity mEntity;

    public void addPart(String key, String value, boolean isLast) {
        mBuilder.addTextBody(key, value, TEXT);
        closeIf(isLast);
    }

    /**
     * The file is sent under its own name, typed by its extension.
     */
    public void addPart(String key, File file, boolean isLast) {
        // An unknown extension falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        mBuilder.addBinaryBody(key, file,
                type == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(type), file.getName());
        closeIf(isLast);
    }

    private void closeIf(boolean isLast) {
        if (isLast) {
            // The built body is kept, so parts added after this one are not in it.
            mEntity = mBuilder.build();
        }
    }

    private HttpEntity entity() {
        // Built on first use when no part was marked last; parts added after that are left out.
        if (mEntity == null) {
            mEntity = mBuilder.build();
        }
        return mEntity;
    }

    /**
     * multipart/form-data with the boundary.
     */
    public Header getContentType() {
        return entity().getContentType();
    }

    public void writeTo(OutputStream out) throws IOException {
        entity().writeTo(out);
    }
}
