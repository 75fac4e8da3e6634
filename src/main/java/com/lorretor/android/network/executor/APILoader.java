package com.lorretor.android.network.executor;

import android.net.Uri;

import com.lorretor.android.common.GlobalContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the canned answers FuzzerExecutor gives. The answer for a URL is the file
 * api/&lt;path of the URL&gt;.json in the app's files directory, e.g. http://host/v1/users/5?all=1
 * is answered from files/api/v1/users/5.json; host and query do not matter.
 */
public class APILoader {

    static final String DIRECTORY = "api";

    /**
     * A URL without a file gives an unsuccessful response whose error message names the file.
     */
    public static FuzzerExecutor.Response loadFromDisk(String url) {
        DiskResponse response = new DiskResponse();
        File file = getFile(url);
        try {
            response.body = read(file);
        } catch (IOException e) {
            // A missing file and a failed read are treated alike: the body is never set and the
            // response fails.
            response.errors.add("No response stored for " + url + " in " + file);
        }
        return response;
    }

    /**
     * The path keeps its leading slash, which File(File, String) still resolves under api/, so
     * /v1/users/5 becomes files/api/v1/users/5.json.
     */
    static File getFile(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        if (path == null || path.replace("/", "").isEmpty()) {
            path = "index";
        }
        return new File(new File(GlobalContext.getContext().getFilesDir(), DIRECTORY), path + ".json");
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Successful while it holds no errors; a FuzzStrategy can add errors to make it fail.
     */
    static class DiskResponse extends FuzzerExecutor.Response {

        DiskResponse() {
            // The list exists from construction, so both overrides read it without a null check.
            errors = new ArrayList<>();
        }

        @Override
        public String getErrorMessage() {
            // Only the first error is reported; with none, the superclass's message stands.
            return errors.isEmpty() ? super.getErrorMessage() : errors.get(0);
        }

        @Override
        public boolean isSuccessful() {
            return errors.isEmpty();
        }
    }
}
