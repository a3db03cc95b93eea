/*
 * Builds and runs an HTTP POST for the URL in the first argument from three lists filled before
 * the task runs: form fields, extra headers and local file paths. Form fields become a UTF-8
 * URL-encoded body, and a multipart body replaces it if any file path was queued. Extra headers
 * are added last, then the base execute(false) sends the request. onHandleResponse turns the reply
 * into a UTF-8 string, or into null after a parse or I/O failure.
 */
package com.evrerel.ercs.taskflow.http;

import android.text.TextUtils;

import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpBaseTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TaskFlowHttpPostTask extends HttpBaseTask {
	
	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();
	
	private ArrayList<BasicNameValuePair> mHeaderValueArray = new ArrayList<BasicNameValuePair>();

	private ArrayList<String> mFileArray = new ArrayList<String>();

	@Override
	public void addNameValuePair(String name, String value) {
		// Appends, so adding the same name twice sends both pairs.
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}
	
	public void addHeadValuePair(String name, String value) {
		mHeaderValueArray.add(new BasicNameValuePair(name, value));
	}
	
	public void addFileValuePair(String ref) {
		mFileArray.add(ref);
	}

	@Override
	protected String doInBackground(String... params) {
		
		logger.d("HttpTask<POST>: " + mTaskName + " start!");

		mHttpRequest = new HttpPost(params[0]);
		
		mHttpRequest.addHeader("Content-Type",	"application/x-www-form-urlencoded;charset=UTF-8");
		
		if (mNameValueArray.size() > 0) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mNameValueArray, "UTF-8");
				
				((HttpPost) mHttpRequest).setEntity(entity);
				
			} catch (UnsupportedEncodingException e) {
				MyLogger.getLogger("all").e("" , e);
			}
		}

        // The boundary is fixed, and the entity is built on every call but attached only when
        // mFileArray is non-empty.
        String BOUNDARY = "*****";
        MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, BOUNDARY, null);

        if (mFileArray.size() > 0) {
            for (int i = 0; i < mFileArray.size(); i++) {
                String avatarImgUrl = mFileArray.get(i);
                if (!TextUtils.isEmpty(avatarImgUrl) && !avatarImgUrl.startsWith("http")) {
                    File avatarImg = new File(avatarImgUrl);
                    if (avatarImg != null && avatarImg.exists()) {
                        mpEntity.addPart("profileImageUrl", new FileBody(avatarImg));
                    }
                }
            }
            // The form Content-Type set above would not match a multipart body, so it is removed
            // and the entity's own type with the boundary is used. This happens even when every
            // path was skipped, and the form fields are then not sent.
            mHttpRequest.removeHeaders("Content-Type");
            ((HttpPost) mHttpRequest).setEntity(mpEntity);
        }

		// Headers are added after the removal above, so a caller's headers reach the request.
		for (BasicNameValuePair header : mHeaderValueArray) {
			mHttpRequest.addHeader(header.getName(), header.getValue());
		}

		logger.d("request url:" + mHttpRequest.toString());

		return execute(false);
	}

	@Override
	public int getResponseCode() {
		
		return mResponseCode;
	}

	@Override
	protected void initHttpClient() {
		super.initHttpClient();
		
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 15000);

	}
	
	@Override
	protected String onHandleResponse(HttpEntity entity) {
		
		try {
			
			return EntityUtils.toString(entity, "UTF-8");
			
		} catch (ParseException e) {
			MyLogger.getLogger("all").e("" , e);
			
		} catch (IOException e) {
			MyLogger.getLogger("all").e("" , e);
		}
		
		return null;
	}
}
