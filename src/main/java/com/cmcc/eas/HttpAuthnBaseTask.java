/*
 * An AsyncTask that POSTs URL-encoded form fields to the URL passed to execute and returns the
 * response body, or null. Callers queue form fields and headers first. doInBackground then builds
 * the HttpPost, and execute(boolean) sends it through the client from HotPotHttpClient, recording
 * either the HTTP status or a local error code in mResponseCode. On a 401 that carries a
 * WWW-Authenticate header, handle401Unauthorized computes a digest from that header value and the
 * saved account and password, adds more form fields, and resends the same request once. Subclasses
 * read the result in onPostExecute.
 */
package com.cmcc.eas;

import android.os.AsyncTask;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.http.HotPotHttpClient;
import com.evrerel.ercs.util.http.NetworkUtil;
import com.bellarix.PublicAccount.sdk.util.LibUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Params are URLs, of which only the first is used; the result is the response body decoded as
 * UTF-8.
 */
public abstract class HttpAuthnBaseTask extends AsyncTask<String, Integer[], String>
{
	protected static final MyLogger myLogger = MyLogger.getLogger("HttpAuthnBaseTask");
	
	protected final static String APP_KEY_STRING = "appkey";
	protected final static String GROUP_ID_STRING = "groupcode";
	protected final static String COM_ID_STRING = "cid";
	protected HttpClient mHttpClient;
	protected HttpUriRequest mHttpRequest;
	protected HttpResponse mHttpResponse;
	/**
	 * Stays -1 until a request is attempted. After that it holds the HTTP status, 7 when there is
	 * no network, 2 or 1 for unexpected exceptions, or one of the LibUtility error codes.
	 */
	protected int mResponseCode = -1;
	protected String mTaskName;
	protected String mSessionCookie;
	private String LOG_HTTP_METHOD = null;
	private String mAppKeyString = null;
	/**
	 * Form fields are kept in insertion order and duplicates are not removed, so every pair added
	 * appears in the body.
	 */
	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();
	private ArrayList<BasicNameValuePair> mHeaderValueArray = new ArrayList<BasicNameValuePair>();
	
	public HttpAuthnBaseTask()
	{
		
	}
	/**
	 * The appkey field is added only when the key is non-null and non-empty.
	 */
	public HttpAuthnBaseTask(String appKey) {
		mAppKeyString = appKey;
		if (mAppKeyString!=null && !"".equals(mAppKeyString)) {
			addNameValuePair(APP_KEY_STRING, mAppKeyString);
		}
	}
	
	public void setTaskName(String name)
	{
		mTaskName = name;
	}
	
	public int getResponseCode()
	{
		return mResponseCode;
	}
	
	/**
	 * Must be called before the task executes, because doInBackground builds the body from this
	 * list once.
	 */
	public void addNameValuePair(String name, String value)
	{
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}
	
	public void addHeadValuePair(String name, String value)
	{
		mHeaderValueArray.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * isGetMethod only changes the log label. What is actually sent is the HttpPost built in
	 * doInBackground.
	 */
	protected String execute(boolean isGetMethod)
	{
		// With no network, the client is never touched: mResponseCode becomes 7 and null is
		// returned.
		if (!NetworkUtil.isNetworkAvailable(RCSApp.getInstance())) {
			// no network
			mResponseCode = 7; 
			return null;
		}
		
		String responseContent = null;
		initHttpClient();
		LOG_HTTP_METHOD = isGetMethod ? "<GET>" : "<POST>";
		try {
			mHttpResponse = mHttpClient.execute(mHttpRequest);
			mResponseCode = mHttpResponse.getStatusLine().getStatusCode(); 
			myLogger.d("HttpAuthnBaseTask" + LOG_HTTP_METHOD +": " + mTaskName + " get respond code: " + mResponseCode);
			// A 200 response returns its body. A 401 is handed to the retry handler. For any other
			// status the body is consumed and null is returned, so callers tell cases apart by
			// getResponseCode.
			if (mResponseCode == HttpStatus.SC_OK) {
				HttpEntity entity =  mHttpResponse.getEntity();
				responseContent = EntityUtils.toString(entity, "UTF-8");
			} else if (mResponseCode == HttpStatus.SC_UNAUTHORIZED) {
				responseContent = handle401Unauthorized();
			} else if (mHttpResponse.getEntity() != null) {
				mHttpResponse.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			MyLogger.getLogger("all").e("",e);
			mResponseCode = LibUtility.ERROR_NETWORK_PROTOCOL_EXCEPTION;
		} catch (android.net.ParseException e) {
			MyLogger.getLogger("all").e("",e);
			mResponseCode = LibUtility.ERROR_NETWORK_PARSE_EXCEPTION;
		} catch (ConnectTimeoutException e) {
			MyLogger.getLogger("all").e("",e);
			mResponseCode = LibUtility.ERROR_NETWORK_CONNECTION_TIMEOUT;
		} catch (SocketTimeoutException e) {
			MyLogger.getLogger("all").e("",e);
			mResponseCode = LibUtility.ERROR_NETWORK_SOCKET_TIMEOUT;
		} catch (IOException e) {
			MyLogger.getLogger("all").e("",e);
			mResponseCode = LibUtility.ERROR_NETWORK_IO_EXCEPTION;
		} catch (NullPointerException e) {
			MyLogger.getLogger("all").e("",e);
			// Unexpected failures store 2 (for NullPointerException) or 1. In both cases the
			// result stays null.
			mResponseCode = 2;
			myLogger.d("If you see this log, means your httpclient version is below than 4.1");
		}  catch (Exception e) {
			mResponseCode = 1;
			MyLogger.getLogger("all").e("",e);
		}
		
		return responseContent;
	}
	
	/**
	 * Gets the client again on every execute. On a cmwap network it routes through a fixed proxy
	 * on port 80. Otherwise it sets the proxy to null, so a proxy set earlier on the same client
	 * object does not carry over.
	 */
	protected void initHttpClient()
	{
		mHttpClient = HotPotHttpClient.getHttpClient();
		if (NetworkUtil.isCmwap()) {
			HttpParams params = mHttpClient.getParams();
			HttpHost proxy = new HttpHost("10.0.0.172", 80);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);
			// Both branches turn off Expect: 100-continue, so the form body goes out together with
			// the request headers.
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false); 
		} else {
			HttpParams params = mHttpClient.getParams();
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY,null);
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false); 
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		myLogger.d("HttpAuthnBaseTask doInBackground");
		// Only params[0] is used and it must be a URL; any further arguments are ignored.
		mHttpRequest = new HttpPost(params[0]);
		for (BasicNameValuePair header : mHeaderValueArray) {
			mHttpRequest.addHeader(header.getName(), header.getValue());
		}
		// A body is attached only when fields were queued. Logging the entity through toString
		// does not use it up, because a UrlEncodedFormEntity can be read more than once.
		if (mNameValueArray.size() > 0) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mNameValueArray,
						"UTF-8");
				((HttpPost) mHttpRequest).setEntity(entity);
				try {
					myLogger.d("doInBackground = " + EntityUtils.toString(entity, "UTF-8"));
				} catch (ParseException e) {
					MyLogger.getLogger("all").e("",e);
				} catch (IOException e) {
					MyLogger.getLogger("all").e("", e);
				} catch (Exception e) {
					MyLogger.getLogger("all").e("", e);
				}
			} catch (UnsupportedEncodingException e) {
				MyLogger.getLogger("all").e("", e);
			}
		}
		myLogger.d("HttpAuthnBaseTask doInBackground request url:" + mHttpRequest.getURI().toString());
		return execute(false);
		
	}
	
	/**
	 * Answers a 401 challenge once. The digest is base64(md5Digest32(nonce + account +
	 * base64(md5Digest32(password)))), with newlines removed so the header fits on one line.
	 * Exceptions from the resend propagate to execute, which maps them to error codes.
	 */
	protected String handle401Unauthorized() throws ClientProtocolException, IOException{
		Header authHeader = mHttpResponse.getLastHeader("WWW-Authenticate");
		myLogger.d("HttpAuthnBaseTask handle401Unauthorized begin");
		String respond = null;
		if (authHeader != null) {
			String nonce = authHeader.getValue();
			String userName = RCSSharedPreferences.getString("account", "");
			String password = RCSSharedPreferences.getString("password", "");
			String toMd5 = nonce + userName
					+ NetworkUtil.base64Encode(NetworkUtil.md5Digest32(password).getBytes());
			toMd5 = toMd5.replace("\n", "");
			String authString = NetworkUtil.base64Encode(NetworkUtil.md5Digest32(toMd5).getBytes()).replace("\n", "");
			if (mHttpResponse.getEntity() != null) {
				mHttpResponse.getEntity().consumeContent(); // gives the pooled connection back before the request goes again
			}
			// The header is added to the same request object that got the 401, and that object is
			// then sent again.
			mHttpRequest.addHeader("Authorization", "user=\""
					+ userName + "\",response=\"" + authString + "\"");
			// Appends appkey, groupcode and cid to the same field list, so any fields added
			// earlier stay in the rebuilt body as well.
			addNameValuePair(APP_KEY_STRING, mAppKeyString);
			String groupcode = RCSSharedPreferences.getString("group_id", "");
			String cid = RCSSharedPreferences.getString("company_id", "");
			addNameValuePair(GROUP_ID_STRING, groupcode);
			addNameValuePair(COM_ID_STRING, cid);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mNameValueArray,"UTF-8");
			((HttpPost) mHttpRequest).setEntity(entity);
			// The company id and group id also travel as headers named "cid" and "gid".
			mHttpRequest.setHeader(COM_ID_STRING, cid);
			mHttpRequest.setHeader("gid", groupcode);
			myLogger.d("E-RcsClient GID:" + RCSSharedPreferences.getString("group_id", ""));
			myLogger.d("E-RcsClient CID:" + RCSSharedPreferences.getString("company_id", ""));
			// Only one resend is made. mResponseCode now holds the resend's status, and any
			// non-200 answer has its body consumed and returns null.
			HttpResponse rspAgain = mHttpClient.execute(mHttpRequest);
			mResponseCode = rspAgain.getStatusLine().getStatusCode();
			if (mResponseCode == HttpStatus.SC_OK) {
				myLogger.d("HttpAuthnBaseTask handle401Unauthorized success");
				HttpEntity resEntity = rspAgain.getEntity();
				respond = EntityUtils.toString(resEntity, "UTF-8");
			} else if (rspAgain.getEntity() != null) {
				rspAgain.getEntity().consumeContent();
			}
			
		} else {
			// Without the header, null is returned and mResponseCode stays 401.
			myLogger.w("Recv 401, but without WWW-Anthenticate header");
		}
		return respond;
	}
}
