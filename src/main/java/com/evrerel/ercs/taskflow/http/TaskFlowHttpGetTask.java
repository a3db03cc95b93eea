/*
 * Runs an HTTP GET for the URL in the first argument, marks the request as UTF-8 form data and
 * hands it to the base class's execute(true). The reply entity comes back through onHandleResponse
 * as a UTF-8 string. initHttpClient adds a 5-second connect timeout and a 15-second read timeout
 * to the base setup.
 */
package com.evrerel.ercs.taskflow.http;

import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HttpBaseTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TaskFlowHttpGetTask extends HttpBaseTask {

	@Override
	protected String doInBackground(String... params) {

		logger.d("HttpTask<GET>: " + mTaskName + " start!");

		// params[0] must hold the full URL; calling with no arguments throws
		// ArrayIndexOutOfBoundsException.
		logger.d("HttpGetTask = " + params[0]);

		mHttpRequest = new HttpGet(params[0]);

		mHttpRequest.setHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=UTF-8");

		return execute(true);
	}

	@Override
	public int getResponseCode() {

		return mResponseCode;
	}

	@Override
	protected String onHandleResponse(HttpEntity entity) {

		try {

			// Parse, I/O and out-of-memory failures are logged and give a null result.
			String response = EntityUtils.toString(entity, "UTF-8");

			logger.d("onHandleResponse=" + response);

			return response;

		} catch (ParseException e) {
			MyLogger.getLogger("all").e("" , e);

		} catch (IOException e) {
			MyLogger.getLogger("all").e("" , e);

		} catch (OutOfMemoryError e) {
			MyLogger.getLogger("all").e("" , e);
		}

		return null;
	}

	@Override
	protected void initHttpClient() {
		super.initHttpClient();

		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 15000);

	}
	
}
