/*
 * Gathers the files in the debug log folder, packs them into debug.zip in that same folder,
 * uploads the archive as a multipart POST, and then reports the returned download link with device
 * details to a log endpoint. start does the listing and zipping on a background thread and passes
 * the archive to FileUploadAsyncTask. That task's doInBackground sends the file and publishes
 * progress as it goes, and its onPostExecute reads original_link from the stored reply and starts
 * UploadLogTask. The reply body travels from uploadFile to onPostExecute through the resultJson
 * field.
 */
package com.evrerel.ercs.more;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.message.ProgressListener;
import com.evrerel.ercs.message.ProgressOutHttpEntity;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpPostTask;
import com.evrerel.ercs.util.http.URLHandler;
import com.evrerel.smackx.XMPPLoginConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadLog {


	public void start() {
		try {

			new Thread(new Runnable() {

				@Override
				public void run() {

					// The archive is written into this same folder, and getFileDir skips paths
					// ending in "zip", so an earlier debug.zip is not packed into the new one.
					String current_log_path = RCSApp.MTC_LOG_PATH
							+ File.separator + "debug";
					// getFileDir returns null only when listing throws; a missing or unreadable
					// folder gives an empty list instead, so it still goes on to CreateZip and the
					// upload.
					List<String> files = getFileDir(current_log_path);

					// 打包所有需要上传文件
					if (files != null) {
						try {

							// An IOException while zipping ends up in the catch below, so no
							// upload is started for that run.
							CreateZip(files, current_log_path, "debug.zip");

							FileUploadAsyncTask uploadAsyncTask = new FileUploadAsyncTask();
							uploadAsyncTask
									.execute(new File(current_log_path
											+ File.separator + "debug.zip"));

						} catch (IOException e) {
							MyLogger.getLogger("all").e("", e);
						}
					}
				}
			}).start();

		} catch (Exception e) {
			// This catch covers only creating and starting the thread; errors inside run are
			// handled there.
			MyLogger.getLogger("all").e("", e);
		}
	}

	/**
	 * Posts the device and log-link form fields that FileUploadAsyncTask.onPostExecute adds. When
	 * it completes it logs the body and, for HTTP 200, parses it as JSON and reads status; a parse
	 * failure or a missing key is logged.
	 */
	private class UploadLogTask extends HttpPostTask

	{
		@Override
		protected void onPostExecute(String result) {
			int responseCode = getResponseCode();

			if (result != null) {
				MyLogger.getLogger("").d(result);
			}

			if (responseCode == HttpURLConnection.HTTP_OK) {

				try {

					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					if ("1".equalsIgnoreCase(status)) {

					}

				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
			}

		}
	}

	/**
	 * Uploads the file given as the first execute argument. url is read from XMPPLoginConfig when
	 * the task object is constructed, not when it runs.
	 */
	private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {
		String url = XMPPLoginConfig.getInstance().getOpenfireFileAddress();

		private String resultJson;
		private long totalSize;

		@Override
		protected Boolean doInBackground(File... params) {

			MyLogger.getLogger("").d("url: " + url);

			MultipartEntityBuilder entitys = MultipartEntityBuilder.create();
			entitys.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entitys.setCharset(Charset.forName("UTF-8"));

			File file = params[0];
			entitys.addTextBody("fileName", file.getName());

			entitys.addPart(file.getName(), new FileBody(file));
			HttpEntity httpEntity = entitys.build();
			// The length covers the whole multipart body, including the fileName field, boundaries
			// and part headers, so the percentage counts those bytes too.
			totalSize = httpEntity.getContentLength();
			ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(
					httpEntity, new ProgressListener() {
						@Override
						public void transferred(long transferredBytes) {
							// Multiplying before dividing keeps precision in long math: 512 of
							// 2048 bytes sent publishes 25, 512, 2048.
							publishProgress((int) (100 * transferredBytes / totalSize),
									(int) transferredBytes, (int) totalSize);
						}
					});

			MyLogger.getLogger("all").d("begin upload");

			// Runs on the background thread; the boolean only says whether the server answered
			// 200.
			return uploadFile(url, progressHttpEntity);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Only a true result reaches the parsing; uploadFile sets resultJson just before
			// returning true, when the reply has a body.
			if (result) {

				try {
					JSONObject json = new JSONObject(resultJson);
					MyLogger.getLogger("").d(resultJson);

					// A missing original_link throws JSONException, which the catch below logs,
					// and the log report is then not sent.
					String original_link = json.getString("original_link");

					UploadLogTask uploadLogTask = new UploadLogTask();
					uploadLogTask.addNameValuePair("platform", "Android");
					uploadLogTask.addNameValuePair("osversion",
							String.valueOf(android.os.Build.VERSION.SDK_INT));
					uploadLogTask.addNameValuePair("device", Build.MODEL);
					uploadLogTask.addNameValuePair("appversion", getVersionName());
					uploadLogTask.addNameValuePair("address", "");
					uploadLogTask.addNameValuePair("logurl", original_link);
					// Using the shared thread pool keeps this request from waiting behind other
					// AsyncTasks on the default serial executor.
					uploadLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							URLHandler.getRequest("logurl"));

				} catch (JSONException e) {
					MyLogger.getLogger("all").e("", e);
				}
			}
		}

		public Boolean uploadFile(String url, ProgressOutHttpEntity entity) {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.version",
					HttpVersion.HTTP_1_1);
			// The value is in milliseconds, so setting up the connection may take at most 5
			// seconds before ConnectTimeoutException.
			httpClient.getParams().setParameter("http.connection.timeout", 5000);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);

			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				MyLogger.getLogger("all").d("repose ---->"+httpResponse.getStatusLine().getStatusCode());
				// Any status other than 200 falls through to return false, as does every caught
				// exception, and resultJson is left unchanged in those cases.
				if (HttpStatus.SC_OK == httpResponse.getStatusLine()
						.getStatusCode()) {

					HttpEntity resEntity = httpResponse.getEntity();
					if (resEntity != null) {
						resultJson = EntityUtils.toString(resEntity, "utf-8");
					}

					return true;
				}
			} catch (ClientProtocolException e) {
				MyLogger.getLogger("Exception").e("", e);
			} catch (ConnectTimeoutException e) {
				MyLogger.getLogger("Exception").e("", e);
			} catch (Exception e) {
				MyLogger.getLogger("Exception").e("", e);
			} finally {
				// Runs on every path and releases the connections of the client created for this
				// call.
				if (httpClient != null
						&& httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return false;
		}

	}

	// AppVersion
	public String getVersionName() {

		// Never returns null: when the package lookup fails or versionName is empty, the result is
		// the empty string.
		PackageManager manager = RCSApp.getInstance().getPackageManager();
		PackageInfo info;
		String name = null;

		try {

			info = manager.getPackageInfo(RCSApp.getInstance().getPackageName(),
					0);

			name = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

			MyLogger.getLogger("all").e("", e);
		}

		if (TextUtils.isEmpty(name)) {
			name = "";
		}

		return name;

	}

	// 获取所有需要上传文件
	public List<String> getFileDir(String filepath) {
		List<String> list;
		try {
			list = new ArrayList<String>();

			File f = new File(filepath);

			// listFiles returns null when the path is not a folder or cannot be read, which leaves
			// the list empty.
			File[] filearray = f.listFiles();
			
			if (null != filearray) {
				for (File file : filearray) {

					// The test is on the path's suffix, so any name ending in zip, with or without
					// a dot, is left out.
					if (!file.getPath().endsWith("zip")) {
						list.add(file.getPath());
					}
				}
			}

		} catch (Exception ex) {
			list = null;

			MyLogger.getLogger("all").e("", ex);
		}

		return list;
	}

	// zip
	public void CreateZip(List<String> files, String to, String zipfile)
			throws IOException {

		// The archive path joins to and zipfile with a slash, and FileOutputStream overwrites any
		// file already there.
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(
				new File(to + "/" + zipfile)));
		try {

		for (String file : files) {
			File f = new File(file);

			InputStream inputStream = new FileInputStream(f);
			try {

			String fileString = f.getName();
			// Each entry is named by the bare file name with no folder, so two inputs with the
			// same name would make putNextEntry throw ZipException.
			ZipEntry en = new ZipEntry(fileString);
			en.setSize(f.length());
			zipOut.putNextEntry(en);

			// Copies in 1024-byte chunks until read returns -1.
			byte[] temp = new byte[1024];

			while (true) {

				int len = inputStream.read(temp);
				if (-1 != len) {
					zipOut.write(temp, 0, len);
				} else {
					break;
				}
			}
			} finally {
				// Closing each input in its own finally releases it even when a write fails; the
				// outer finally then closes and finishes the archive.
				inputStream.close();
			}
		}
		} finally {
			zipOut.close();
		}

	}
}
