/*
 * Downloads a URL's bytes into an app-private file on a new background thread and reports progress
 * to an optional PDFListener. Each callback is posted through a Handler, so it runs on the looper
 * of the thread that built the downloader. The output file is opened and the URL parsed before
 * onStartDownloading is posted. The success callback comes only after both streams are closed, and
 * any Throwable along the way becomes onErrorReceived.
 */
package com.jallafen.android.common.pdf;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.app.Application;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PDFHttpDownloader {

    /**
     * Bound to the constructing thread's looper; creating this class on a thread without a looper
     * throws.
     */
    private Handler mHandler = new Handler();

    public void DownloadPdf(final Context context, final String url, final String fName, final PDFListener pdfListener) {

        new Thread(new Runnable() {
            public void run() {

                try {

                    // MODE_PRIVATE replaces any existing file with this name in the app's files
                    // directory.
                    FileOutputStream f = context.openFileOutput(fName, Context.MODE_PRIVATE);

                    // Absolute path of the same file openFileOutput writes, handed to
                    // onPDFReceived.
                    final String newName = Application.getInstance().getFilesDir().getAbsolutePath() + "/" + fName;

                    URL u = new URL(url);

                    if (pdfListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfListener.onStartDownloading();
                            }
                        });
                    }

                    InputStream is = u.openStream();
                    byte[] buffer = new byte[1024];
                    int len1;
                    // Copies in chunks of up to 1024 bytes until read reports no more data.
                    while ((len1 = is.read(buffer)) > 0) {
                        f.write(buffer, 0, len1);
                    }
                    f.close();
                    is.close();

                    if (pdfListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfListener.onPDFReceived(newName);
                            }
                        });
                    }


                } catch (final Throwable t) {
                    // Catching Throwable routes failures from openFileOutput, URL parsing and the
                    // copy here, so a listener may see onStartDownloading followed by this.
                    if (pdfListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfListener.onErrorReceived(t);
                            }
                        });
                    }
                }

            }
        }).start();
    }

    /**
     * Each download ends in one of onPDFReceived or onErrorReceived; onStartDownloading comes only
     * if the file and URL were opened first.
     */
    public interface PDFListener {
        void onStartDownloading();
        void onPDFReceived(String pathOfFileOnDisk);
        void onErrorReceived(Throwable t);
    }

}
