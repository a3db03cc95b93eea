/*
 * getFile maps a URL to a fixed file name in the given folder and hands a non-empty file already
 * there straight to the listener on the caller's thread. Otherwise it calls onStart, and a new
 * thread downloads into a .tmp file and renames it into place. That thread posts onProgress,
 * onSuccess or onFailure to the main looper through the shared Handler.
 */
package com.evrerel.ercs.taskflow.util;

import android.os.Handler;
import android.os.Looper;

import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL once into the folder localPath (file named after the URL) and reports on the
 * main thread; a file already there is handed back at once.
 */
public class UrlFileCache {
    private static final MyLogger logger = MyLogger.getLogger("UrlFileCache");
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public interface LoadListener {
        void onStart();

        void onProgress(int percent);

        void onSuccess(File file);

        void onFailure();
    }

    public static void getFile(final String url, String localPath, final LoadListener listener) {
        final File dir = new File(localPath);
        // The name is the URL's hashCode in hex, an underscore and the text after the last slash,
        // so two URLs ending in report.pdf under different paths get different names unless their
        // hashes collide.
        final File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1));
        // An empty file does not count as cached, so it is downloaded again.
        if (file.exists() && file.length() > 0) {
            listener.onSuccess(file);
            return;
        }
        listener.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Data goes to a .tmp file first, so the final name only ever holds a finished
                // download for the cache check above.
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    dir.mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(15000);
                    // Any status other than 200 goes to the failure path through the catch below.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("http " + conn.getResponseCode());
                    }
                    long total = conn.getContentLength();
                    long done = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(tmp);
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // Progress is posted only when the server sent a length; with
                                // total 200000 and 50000 bytes read, percent is 25. Doing the
                                // multiplication in long keeps done*100 from overflowing.
                                final int percent = (int) (done * 100L / total);
                                sHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(percent);
                                    }
                                });
                            }
                        }
                    } finally {
                        // The nested finally blocks make the input close and the disconnect run
                        // even if closing the output throws.
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } finally {
                            try {
                                in.close();
                            } finally {
                                conn.disconnect();
                            }
                        }
                    }
                    if (!tmp.renameTo(file)) {
                        throw new java.io.IOException("rename failed");
                    }
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(file);
                        }
                    });
                } catch (Exception e) {
                    logger.e("download failed: " + url, e);
                    // Removes a partial temporary file so the next call starts clean.
                    tmp.delete();
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure();
                        }
                    });
                }
            }
        }).start();
    }
}
