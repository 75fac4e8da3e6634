/*
 * Writes one small PDF-headed file inside filesDir and one in its parent, then registers
 * PDFProvider through Robolectric with the package name as authority. It checks that the provider
 * serves the inside file's bytes with type application/pdf. It also checks that openFile refuses
 * the outside file, by its direct path and by a ".." path that climbs to it, with
 * FileNotFoundException.
 */
package com.jallafen.android.common.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import com.jallafen.android.common.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDFProviderTest {

    @Test
    public void servesAFileUnderFilesDirAndRefusesOneOutsideIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File plan = new File(app.getFilesDir(), "plan.pdf");
        write(plan, "%PDF-1.4 plan");
        // Sits in filesDir's parent, just outside the directory the provider is expected to serve.
        File outside = new File(app.getFilesDir().getParentFile(), "secret.pdf");
        write(outside, "%PDF-1.4 secret");
        PDFProvider provider = Robolectric.setupContentProvider(PDFProvider.class, app.getPackageName());

        ParcelFileDescriptor served = provider.openFile(PDFProvider.getURI(plan.getPath()), "r");
        // A 64-byte buffer holds the whole 13-byte content, so a single read returns all of it.
        byte[] bytes = new byte[64];
        int read = new FileInputStream(served.getFileDescriptor()).read(bytes);
        assertEquals("%PDF-1.4 plan", new String(bytes, 0, read, StandardCharsets.UTF_8));
        assertEquals("application/pdf", provider.getType(PDFProvider.getURI(plan.getPath())));

        // The second path begins with the filesDir path but climbs out with "..", so it must be
        // refused as well as the direct outside path.
        for (String path : new String[]{outside.getPath(), app.getFilesDir() + "/../secret.pdf"}) {
            try {
                provider.openFile(PDFProvider.getURI(path), "r");
                // Reached only if openFile returned a descriptor; the failure message names the
                // path that was served.
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    private static void write(File file, String text) throws Exception {
        // try-with-resources closes the stream so the bytes are written before the provider opens
        // the file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
