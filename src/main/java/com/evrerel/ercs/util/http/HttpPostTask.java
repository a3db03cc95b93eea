/*
 * Builds a POST for the first URL given to the task from values collected before it runs: extra
 * headers, name-value pairs, file paths and a JSON string. Only one body can be attached, so each
 * later choice replaces the earlier one. The response body is returned as UTF-8 text through
 * HttpBaseTask.execute.
 */
package com.evrerel.ercs.util.http;

import android.text.TextUtils;

import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends HttpBaseTask {

	/**
	 * Shadows the base class list; the override below fills this one, and it is the one
	 * doInBackground reads.
	 */
	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<>();
	private ArrayList<BasicNameValuePair> mHeaderValueArray = new ArrayList<>();
	private ArrayList<String> mFileArray = new ArrayList<>();
	private String mJsonEntity = null;

	@Override
	public void addNameValuePair(String name, String value) {
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}


	public void addHeadValuePair(String name, String value) {
		mHeaderValueArray.add(new BasicNameValuePair(name, value));
	}

	public void addFileValuePair(String fileName) {
		mFileArray.add(fileName);
	}

	public void addJsonEntity(String jsonString) {
		mJsonEntity = jsonString;
	}

	@Override
	protected String doInBackground(String... url) {
		logger.d("HttpTask<POST>: " + this.mTaskName + " start!");
		mHttpRequest = new HttpPost(url[0]);
		// Headers go on before any body is chosen, and repeated names are all kept.
		for (BasicNameValuePair header : mHeaderValueArray) {
			mHttpRequest.addHeader(header.getName(), header.getValue());
		}

		// The URL-encoded form is the body only when neither the multipart nor the JSON step below
		// replaces it.
		if (mNameValueArray.size() > 0) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mNameValueArray, "UTF-8");
				((HttpPost) mHttpRequest).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				MyLogger.getLogger("all").e("",e);
			}
		}

		String BOUNDARY = "*****";
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, BOUNDARY, null);

		// Any added path makes the multipart body the request body, even if every path is skipped
		// below. In that case it carries only the name-value parts.
		if (mFileArray.size() > 0) {
			for (int i = 0; i < mFileArray.size(); i++) {
				String avatarImgUrl = mFileArray.get(i);
				// Empty paths, paths starting with http, and paths naming no existing file are
				// skipped. Each kept file becomes a part named profileImageUrl.
				if (!TextUtils.isEmpty(avatarImgUrl) && !avatarImgUrl.startsWith("http")) {
					File file = new File(avatarImgUrl);
					if (file == null || !file.exists()) {
						continue;
					}
					FileBody body = new FileBody(file);
					entity.addPart("profileImageUrl", body);
				}

			}
			// The pairs are repeated as UTF-8 text parts because the multipart body replaces the
			// form body set above.
			for (BasicNameValuePair pair : mNameValueArray) {
				try {
					entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName("UTF-8")));
				} catch (UnsupportedEncodingException e) {
					MyLogger.getLogger("all").e("",e);
				}
			}
			((HttpPost) mHttpRequest).setEntity(entity);
		}
		// A non-empty JSON string wins over both the form and the multipart body.
		if (!TextUtils.isEmpty(mJsonEntity)) {
			StringEntity jsonEntity = new StringEntity(mJsonEntity, "UTF-8");
			jsonEntity.setContentType("application/json; charset=UTF-8");
			((HttpPost) mHttpRequest).setEntity(jsonEntity);
		}

		logger.d("request url:" + mHttpRequest.getURI().toString());
		return this.execute(false);
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Returns null if the body cannot be read, while mResponseCode still shows 200.
	 */
	@Override
	protected String onHandleResponse(HttpEntity responseEntity) {
		try {
			String ret = EntityUtils.toString(responseEntity, "UTF-8");
			return ret;
		} catch (ParseException e1) {
			MyLogger.getLogger("all").e("",e1);
		} catch (IOException e1) {
			MyLogger.getLogger("all").e("",e1);
		}
		return null;
	}

}
