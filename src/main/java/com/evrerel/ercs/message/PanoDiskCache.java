/*
 * Stores bitmaps as PNG files named by key plus ".cache" in the app's cache directory and decodes
 * them again, through one lazily created, synchronized shared instance. removeFile deletes by full
 * path rather than by key.
 */
package com.evrerel.ercs.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pictures made on the phone (group avatars) kept as files &lt;key&gt;.cache under
 * RCSApp.MTC_CACHE_PATH.
 */
public class PanoDiskCache {

	private static final MyLogger logger = MyLogger.getLogger("PanoDiskCache");
	private static PanoDiskCache sInstance;

	public static synchronized PanoDiskCache getInstance() {
		if (sInstance == null) {
			sInstance = new PanoDiskCache();
		}
		return sInstance;
	}

	private File fileOf(String key) {
		return new File(RCSApp.MTC_CACHE_PATH, key + ".cache");
	}

	public Bitmap getBitmapFromDisk(String key) {
		File f = fileOf(key);
		// Returns null when no file exists for the key, as decodeFile also does for a file it
		// cannot decode.
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}

	public void addBitmapToCache(Bitmap bitmap, String key) {
		if (bitmap == null || key == null) {
			return;
		}
		File f = fileOf(key);
		// Creates the cache directory on first write so the FileOutputStream can open the file.
		f.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			logger.e("cache " + key, e);
		} finally {
			// The stream is closed in finally so the file handle is released even when writing
			// fails; a failed close is only logged.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.e("cache " + key, e);
				}
			}
		}
	}

	public void removeFile(String path) {
		new File(path).delete();
	}
}
