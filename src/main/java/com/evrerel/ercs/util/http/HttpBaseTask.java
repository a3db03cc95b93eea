/*
 * Runs one HTTP request as an Android AsyncTask. A subclass builds mHttpRequest in its background
 * method and then calls execute, which prepares the client, sends the request and turns the
 * outcome into a result string plus mResponseCode. A 200 answer goes to the subclass's
 * onHandleResponse. A 401 answer goes to handle401Unauthorized, which signs the same request with
 * stored account data and sends it once more. Failures are never thrown: they are recorded as
 * small local codes in mResponseCode, so callers read getResponseCode after the task to tell an
 * HTTP status from a local failure.
 */
package com.evrerel.ercs.util.http;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.os.AsyncTask;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.util.MyLogger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class HttpBaseTask extends AsyncTask<String, Integer[], String> {
	protected HttpClient mHttpClient;
	protected HttpUriRequest mHttpRequest;
	protected HttpResponse mHttpResponse;
	/**
	 * Stays -1 until execute runs. Afterwards it holds either the HTTP status or one of the local
	 * failure codes 1, 2, 3, 4, 5 or 7 set in execute.
	 */
	protected int mResponseCode = -1;
	protected String mTaskName;
	/**
	 * Set only from the last Set-Cookie header of a successful retry in handle401Unauthorized.
	 */
	protected String mSessionCookie;

	private String LOG_HTTP_METHOD = null;

	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<>();

	protected static final MyLogger logger = MyLogger.getLogger("HttpBaseTask");

	public void setTaskName(String name) {
		mTaskName = name;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void addNameValuePair(String name, String value) {
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Reconfigures the client from HotPotHttpClient.getHttpClient on every run, so the proxy
	 * choice follows what NetworkUtil.isCmwap reports at that moment. Both branches turn off
	 * Expect: 100-continue.
	 */
	protected void initHttpClient() {
		mHttpClient = HotPotHttpClient.getHttpClient();
		if (NetworkUtil.isCmwap()) {
			//cmwap
			HttpParams params = mHttpClient.getParams();
			HttpHost proxy = new HttpHost("10.0.0.172", 80);
			params.setParameter("http.route.default-proxy", proxy);
			params.setParameter("http.protocol.expect-continue", false);
		} else {
			HttpParams params = mHttpClient.getParams();
			// Setting null removes any default proxy that the other branch put on these params.
			params.setParameter("http.route.default-proxy", null);
			params.setParameter("http.protocol.expect-continue", false);
		}
	}


	/**
	 * mHttpRequest must already be set. isGetMethod only picks the log label; the request object
	 * itself decides the method. Returns null unless a 200 reaches onHandleResponse or the 401
	 * retry succeeds.
	 */
	protected String execute(boolean isGetMethod) {

		String result = null;

		// Code 7 marks no network; nothing is sent and the result stays null.
		if (!NetworkUtil.isNetworkAvailable(RCSApp.getInstance())) {
			this.mResponseCode = 7;
		} else {
			initHttpClient();

			LOG_HTTP_METHOD = isGetMethod ? "<GET>" : "<POST>";

			try {
				HttpResponse rsp = this.mHttpClient.execute(this.mHttpRequest);
				mHttpResponse = rsp;
				this.mResponseCode = rsp.getStatusLine().getStatusCode();

				logger.d("HttpTask" + LOG_HTTP_METHOD + ": " + this.mTaskName + " get respond code: " + mResponseCode);

				// Any other status, such as 404 or 500, leaves result null and keeps the status in
				// mResponseCode.
				if (this.mResponseCode == HttpStatus.SC_OK) {
					HttpEntity rspe = rsp.getEntity();
					result = onHandleResponse(rspe);
				} else if (mResponseCode == HttpStatus.SC_UNAUTHORIZED) {
					//EAS
					result = handle401Unauthorized();
				}
				// what was not read of the answer is dropped, so its pooled connection goes back to the shared client
				EntityUtils.consume(rsp.getEntity());
			} catch (ClientProtocolException e1) {
				// ClientProtocolException and both timeout exceptions are subclasses of
				// IOException. They must be caught before the IOException clause to keep their own
				// codes 1, 4 and 5.
				MyLogger.getLogger("all").e("", e1);
				this.mResponseCode = 1;
			} catch (ParseException e1) {
				MyLogger.getLogger("all").e("", e1);
				this.mResponseCode = 3;
			} catch (ConnectTimeoutException e1) {
				MyLogger.getLogger("all").e("", e1);
				this.mResponseCode = 4;
			} catch (SocketTimeoutException e1) {
				MyLogger.getLogger("all").e("", e1);
				this.mResponseCode = 5;
			} catch (IOException e1) {
				MyLogger.getLogger("all").e("", e1);
				this.mResponseCode = 2;
			} catch (NullPointerException e) {
				MyLogger.getLogger("all").e("", e);
				this.mResponseCode = 2;
				logger.d("If you see this log, means your httpclient version is below than 4.1");
			} catch (Exception e) {
				this.mResponseCode = 1;
				MyLogger.getLogger("all").e("", e);
			}
		}
		return result;
	}

	/**
	 * Builds a digest from the server's WWW-Authenticate value and the stored credentials, then
	 * resends the same request with Authorization, cid, gid and version headers. Returns the UTF-8
	 * body only for a 200 retry and null otherwise. A second 401 sends the eas.offline broadcast.
	 * Network errors from the retry propagate to the catches in execute.
	 */
	protected String handle401Unauthorized() throws ClientProtocolException, IOException {
		String result = null;
		Header authHeader = mHttpResponse.getLastHeader("WWW-Authenticate");
		if (authHeader != null) {
			String nonce = authHeader.getValue();
			logger.d("Verify Task get 401, nonce is :" + nonce);
			String userName = RCSSharedPreferences.getString("account", "");
			String password = RCSSharedPreferences.getString("password", "");
			String cid = RCSSharedPreferences.getString("company_id", "");
			String gid = RCSSharedPreferences.getString("group_id", "");

			// With nonce N, user U and password P, the digest input is N + U +
			// base64(md5Digest32(P)) with line breaks removed. The sent response value is
			// base64(md5Digest32(that input)), also without line breaks.
			String toMd5 = nonce + userName + (NetworkUtil.base64Encode(NetworkUtil.md5Digest32(password).getBytes()));
			toMd5 = toMd5.replace("\n", "");
			String authString = NetworkUtil.base64Encode(NetworkUtil.md5Digest32(toMd5).getBytes());
			authString = authString.replace("\n", "");

			String versionName = "";

			try {
				PackageManager pm = RCSApp.getInstance().getPackageManager();
				PackageInfo pi = pm.getPackageInfo((RCSApp.getInstance()).getPackageName(), PackageManager.GET_ACTIVITIES);
				// A missing versionName is sent as the text null. If the package lookup fails, the
				// version header is empty.
				if (pi != null) {
					versionName = pi.versionName == null ? "null"
							: pi.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				MyLogger.getLogger("all").e("", e);
			}

			// The 401 body is released before the client is used again for the retry.
			if (mHttpResponse.getEntity() != null) {
				mHttpResponse.getEntity().consumeContent();
			}
			mHttpRequest.addHeader("Authorization", "user=\"" + userName + "\"," + "response=\"" + authString + "\"");
			mHttpRequest.setHeader("cid", cid);
			mHttpRequest.setHeader("gid", gid);
			mHttpRequest.setHeader("version", versionName);

			HttpResponse rspAgain = mHttpClient.execute(mHttpRequest);
			mResponseCode = rspAgain.getStatusLine().getStatusCode();
			if (mResponseCode == HttpStatus.SC_OK) {
				HttpEntity rspe = rspAgain.getEntity();
				Header cookieHeader = rspAgain.getLastHeader("Set-Cookie");
				if (cookieHeader != null)
					mSessionCookie = cookieHeader.getValue();
				result = EntityUtils.toString(rspe, "UTF-8");
			} else {
				EntityUtils.consume(rspAgain.getEntity());
			}
			if (mResponseCode == HttpStatus.SC_UNAUTHORIZED) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("eas.offline");
				RCSApp.getInstance().sendBroadcast(broadcastIntent);
			}
		} else {
			logger.w("Recv 401, but without WWW-Anthenticate header");
		}
		return result;
	}

	/**
	 * Called only for a 200 answer; its return value becomes the task's result.
	 */
	protected abstract String onHandleResponse(HttpEntity responseEntity);

}
