/*
 * Caches downloads by URL: loadFile returns a file whose path an earlier download stored in the
 * "PublicAccounts" preferences, and otherwise queues a background download and returns null. The
 * download writes to a temporary file in an external "/.RCS/download/" directory, or in the app's
 * files directory when external storage is not mounted, renames it into place, records the path
 * under the URL, and reports progress, success or failure to the listener. Results arrive only
 * through that listener, on the worker thread, so it has to be set before loadFile.
 */
package com.evrerel.ercs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.evrerel.ercs.util.http.HotPotHttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FilePool {
	private static final MyLogger logger = MyLogger.getLogger("FilePool");
	Context mContext;
	private FileLoadListener mListener;
	/**
	 * Static, so every FilePool shares one single-thread pool and downloads run one at a time in
	 * submission order.
	 */
	private static ThreadPoolExecutor mExecutor = null;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private final String EXTERNAL_CACHE_DIR = "/.RCS/download/";

	public FilePool(Context context) {
		mContext = context;
		settings = context.getSharedPreferences("PublicAccounts",
				Context.MODE_PRIVATE);
		editor = settings.edit();
		mExecutor = getExecutorInstance();
	}

	private ThreadPoolExecutor getExecutorInstance() {
		if (null == mExecutor) {
			mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		}
		return mExecutor;
	}

	public static interface FileLoadListener {
		void onFileLoadFailed(String url);

		void onFileLoadProgress(long cur, long total);

		void onFileLoaded(String url, String path);
	}

	public File loadFile(String url) {
		String path = settings.getString(url, "");
		logger.d("Url:" + url + " Path:" + path);
		File file = getFileFromPath(path);
		// A missing entry or a deleted file queues a download; calling again before it finishes
		// queues another download of the same URL.
		if (file == null || !file.exists()) {
			mExecutor.execute(new FileDownloadRunnable(mContext, url));
			return null;
		}
		return file;
	}

	public void setListener(FileLoadListener mListener) {
		this.mListener = mListener;
	}

	public String getPathByUrl(String url) {
		return settings.getString(url, "");
	}

	private File getFileFromPath(String path) {
		File file = null;
		if (TextUtils.isEmpty(path)) {
		} else {
			file = new File(path);
		}
		return file;
	}

	@SuppressWarnings("unused")
	private class FileDownloadRunnable implements Runnable {

		private String url;
		private Context mContext;
		private int mResponseCode;

		public FileDownloadRunnable(Context context, String url) {
			this.url = url;
			mContext = context;
		}

		@Override
		public void run() {
			String fileName = Utility.getFilenameFromUrl(url.toString());
			String temp_fileName = fileName + ".tmp";
			File file = createDownloadFile(mContext, fileName);
			// The temp file is later opened in append mode, so both old copies are removed first;
			// otherwise leftover bytes would stay in front of the new data and the rename target
			// would already exist.
			if (file.exists()) {
				file.delete();
			}
			File temp_file = createDownloadFile(mContext, temp_fileName);
			if (temp_file.exists()) {
				temp_file.delete();
			}
			logger.d("fileUrl: " + url);
			HttpClient httpClient = HotPotHttpClient.getHttpClient();
			HttpGet get = new HttpGet(url);
			try {
				HttpResponse response = httpClient.execute(get);
				StatusLine status = response.getStatusLine();
				mResponseCode = status.getStatusCode();
				logger.d("mResponseCode: " + mResponseCode);
				// Consuming the entity releases the connection. With no listener set, the callback
				// throws and the outer catch skips it on its null check.
				if (mResponseCode != HttpStatus.SC_OK) {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
					mListener.onFileLoadFailed(url);
				} else {
					HttpEntity entity = response.getEntity();
					// A 200 response without a body ends here with no callback.
					if (entity == null) {
						return;
					}
					InputStream is = null;
					OutputStream os =null;
					long total;
					try {
						is = entity.getContent();
						// getContentLength is negative when the server sends no length.
						total = entity.getContentLength();
						os = new BufferedOutputStream(
								new FileOutputStream(temp_file, true));
						byte[] buf = new byte[8 * 1024];
						int b = 0;
						long cur = 0;
						// progress is reported once with 0 before the first read
						while (b != -1) {
							os.write(buf, 0, b);
							cur += b;
							mListener.onFileLoadProgress(cur, total);
							b = is.read(buf);
						}
						os.flush();
					} catch (IOException e) {
						mListener.onFileLoadFailed(url);
						MyLogger.getLogger("all").e("", e);
						return;
					} finally {
						if (os != null) {
							os.close();
						}
						if (is != null) {
							is.close();
						}
					}
					// Succeeds when the bytes written equal the advertised length, or when no length
					// is advertised; otherwise no callback is made.
					if (total < 0 || temp_file.length() == total) {
						// After a successful rename the delete finds nothing; after a failed one
						// it removes the partial temp file.
						boolean success = temp_file.renameTo(file);
						temp_file.delete();
						if (success) {
							logger.d("Download File Success, " + file.getPath());
							// commit stores the path synchronously before the callback, so
							// getPathByUrl and loadFile already see it inside onFileLoaded.
							editor.putString(url, file.getPath()).commit();
							mListener.onFileLoaded(url, file.getPath());
						} else {
							logger.d("Download File Failed");
							mListener.onFileLoadFailed(url);
						}
					}
				}
			} catch (Exception e) {
				MyLogger.getLogger("all").e("", e);
				if (mListener != null) {
					mListener.onFileLoadFailed(url);
				}
			}

		}

	}

	private File createDownloadFile(Context context, String filename) {
		File file = null;
		if (TextUtils.isEmpty(filename) || context == null) {
			return file;
		}
		file = new File(getBaseDirectory(context), filename);
		return file;
	}

	private File getBaseDirectory(Context context) {
		File file = null;
		// The directory is chosen on each call, but the preferences keep full paths, so a file
		// saved in either place is found again.
		if (isSdcardAvailable()) {
			file = new File(Environment.getExternalStorageDirectory(),
					EXTERNAL_CACHE_DIR);
			if (!file.exists())
				file.mkdirs();
		} else {
			file = context == null ? null : context.getFilesDir();
		}
		return file;
	}

	private boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

}
