/*
 * Runs one HTTP request on an AsyncTask background thread and turns the response into a string
 * result for subclasses. A subclass calls initHttpClient, then sets mHttpRequest, then calls
 * execute(); this order matters because execute reads both fields. On a 200 the msgname and result
 * headers are kept and the body goes to onHandleResponse. A 401 leads to a single resend through
 * handle401Unauthorized. Any other status, or a caught exception, yields null, and mResponseCode
 * then holds either the status or a LibUtility error code.
 */
package com.bellarix.PublicAccount.sdk.network;

import android.net.ParseException;
import android.os.AsyncTask;

import com.bellarix.PublicAccount.sdk.util.LibUtility;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HotPotHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * String params go to doInBackground in subclasses, and the String result is what onHandleResponse
 * returns.
 */
public abstract class HttpBaseTask extends AsyncTask<String, Integer[], String> {
	protected static final MyLogger logger = MyLogger.getLogger("HttpBaseTask");
	private static final int HTTP_RSP_SUCCESS = 200;
	private static final int HTTP_RSP_NEED_AUTHENTICATE = 401;

	public String CMWAP_PROXY = "10.0.0.172";
	public int CMWAP_PROXY_PORT = 80;

	protected HttpClient mHttpClient;
	protected HttpUriRequest mHttpRequest;
	protected HttpResponse mHttpResponse;

	protected String mTaskName;

	/**
	 * Stays -1 until a request runs; the unexpected-exception branch also sets -1.
	 */
	protected int mResponseCode = -1;
	protected HashMap<String, String> mHeaders = null;
	/**
	 * Filled only from a 200 response and never reset here, so reusing an instance keeps earlier
	 * values.
	 */
	protected String mResponseHeaderForMsgName = null;
	protected String mResponseHeaderForResult = null;

	protected String mBodyXml = null;

	public HttpBaseTask() {

	}

	public void setTaskName(String name) {
		mTaskName = name;
	}

	public int getResponseCode() {
		return mResponseCode;

	}

	public void setHeaders(HashMap<String, String> headers) {
		mHeaders = headers;

	}

	/**
	 * Both branches turn off Expect: 100-continue. The non-proxy branch sets DEFAULT_PROXY to
	 * null, so a proxy already present on the returned params is not used.
	 */
	protected void initHttpClient() {
		mHttpClient = HotPotHttpClient.getHttpClient();

		if (LibUtility.isCmwap()) {
			logger.d("Http use Proxy");
			HttpParams params = mHttpClient.getParams();
			HttpHost proxy = new HttpHost(CMWAP_PROXY, CMWAP_PROXY_PORT);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		} else {
			logger.d("Http does not use Proxy");
			HttpParams params = mHttpClient.getParams();
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		}
	}

	protected String execute() {
		String result = null;
		try {
			mHttpResponse = mHttpClient.execute(mHttpRequest);
			mResponseCode = mHttpResponse.getStatusLine().getStatusCode();

			logger.d("HttpTask: " + mTaskName + " get respond code: "
					+ mResponseCode);

			// The msgname and result headers are only captured on a 200 and are matched
			// case-sensitively. mResponseCode stays 200 here.
			if (mResponseCode == HTTP_RSP_SUCCESS) {
				Header[] headers = mHttpResponse.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					logger.d("name: " + header.getName() + "----- value: "
							+ header.getValue());
					// Header names are matched exactly, and a repeated header overwrites the
					// earlier value.
					if (header.getName().equals("msgname"))
						mResponseHeaderForMsgName = header.getValue();
					else if (header.getName().equals("result"))
						mResponseHeaderForResult = header.getValue();

				}
				HttpEntity rspe = mHttpResponse.getEntity();
				return onHandleResponse(rspe);

			} else if (mResponseCode == HTTP_RSP_NEED_AUTHENTICATE) {
				// Draining the body before the retry lets the connection be released for the new
				// request.
				consumeEntity(mHttpResponse);
				result = handle401Unauthorized();
			} else {
				// For other statuses the body is drained and null is returned; callers read the
				// status from mResponseCode.
				consumeEntity(mHttpResponse);
			}
			return result;
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			mResponseCode = LibUtility.ERROR_NETWORK_PROTOCOL_EXCEPTION;
		} catch (ParseException e1) {

			e1.printStackTrace();
			mResponseCode = LibUtility.ERROR_NETWORK_PARSE_EXCEPTION;
		} catch (ConnectTimeoutException e1) {
			e1.printStackTrace();
			mResponseCode = LibUtility.ERROR_NETWORK_CONNECTION_TIMEOUT;
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
			mResponseCode = LibUtility.ERROR_NETWORK_SOCKET_TIMEOUT;
		} catch (IOException e1) {
			e1.printStackTrace();
			mResponseCode = LibUtility.ERROR_NETWORK_IO_EXCEPTION;
		} catch (NullPointerException e) {
			e.printStackTrace();
			mResponseCode = 2;
			logger.d("If you see this log, means your httpclient version is below than 4.1");
		} catch (Exception e) {
			e.printStackTrace();
			mResponseCode = -1;
		}

		// This is reached only after a caught exception.

		return result;
	}

	/**
	 * Does nothing when the response has no entity.
	 */
	private static void consumeEntity(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			entity.consumeContent();
		}
	}

	// Resends the same request once when the server asks for authentication
	protected String handle401Unauthorized() throws ClientProtocolException,
			IOException {
		String result = null;
		// Only the last WWW-Authenticate header is read, and its value is only logged; the retry
		// sends mHttpRequest unchanged.
		Header authHeader = mHttpResponse.getLastHeader("WWW-Authenticate");
		if (authHeader != null) {
			String nonce = authHeader.getValue();
			logger.d("HttpTask: " + mTaskName + " handle 401, nonce is :"
					+ nonce);
			HttpResponse rspAgain = mHttpClient.execute(mHttpRequest);
			mResponseCode = rspAgain.getStatusLine().getStatusCode();

			logger.d("HttpTask :" + mTaskName
					+ " handle401Unauthorized recv response code:"
					+ mResponseCode);
			if (mResponseCode == HTTP_RSP_SUCCESS) {
				HttpEntity rspe = rspAgain.getEntity();
				result = onHandleResponse(rspe);
			} else if (mResponseCode == HTTP_RSP_NEED_AUTHENTICATE) {
				consumeEntity(rspAgain);
			} else {
				consumeEntity(rspAgain);
			}
		} else {
			logger.w("Recv 401, but without WWW-Anthenticate header");
		}
		return result;
	}

	/**
	 * Gets only the entity of a 200 response; its return value becomes the task result passed to
	 * onPostExecute.
	 */
	protected abstract String onHandleResponse(HttpEntity rspe);

}
