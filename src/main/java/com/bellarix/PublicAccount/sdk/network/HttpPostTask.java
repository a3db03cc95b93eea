/*
 * Builds a POST from the URL given as the first execute argument, with headers from mHeaders and a
 * body made from mBodyXml or the collected name/value pairs, then sends it through
 * HttpBaseTask.execute. Setters must be called before the task is started, since doInBackground
 * reads them at that point. onHandleResponse decodes the body as UTF-8 and unzips it first when
 * its leading bytes are the gzip magic. On the UI thread, onPostExecute picks dispatchSuccess or
 * dispatchFailed from the result header and the body.
 */
package com.bellarix.PublicAccount.sdk.network;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpPostTask extends HttpBaseTask {
	/**
	 * Pairs only accumulate; nothing here clears them.
	 */
	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();

	public HttpPostTask() {
		super();
	}

	public void addNameValuePair(String name, String value) {
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}

	public void addBodyEntry(String bodyxml) {
		mBodyXml = bodyxml;
	}

	@Override
	protected String doInBackground(String... params) {
		logger.d("HttpTask<POST>: " + mTaskName);

		initHttpClient();

		// With no execute arguments, params[0] throws ArrayIndexOutOfBoundsException.
		mHttpRequest = new HttpPost(params[0]);

		if (mHeaders != null) {
			Iterator<?> iter = mHeaders.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				mHttpRequest.setHeader(key, val);
				logger.d(key + ": " + val);
			}
		}

		if (!TextUtils.isEmpty(mBodyXml)) {
			try {
				StringEntity entity = new StringEntity(mBodyXml, "UTF-8");
				((HttpPost) mHttpRequest).setEntity(entity);
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}

		// When both a body XML and pairs are set, this call replaces the XML entity, so the form
		// body is sent, while the log line still prints mBodyXml.
		if (mNameValueArray.size() > 0) {
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						mNameValueArray, "UTF-8");
				((HttpPost) mHttpRequest).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		logger.d("request url: " + params[0]);
		logger.d("request body: " + mBodyXml);
		String result = execute();

		return result;
	}

	@Override
	public int getResponseCode() {
		return super.getResponseCode();
	}

	/**
	 * Non-null only after a 200 response that carried a result header.
	 */
	public String getResponseResult() {
		return mResponseHeaderForResult;
	}

	@Override
	protected void onPostExecute(String result) {
		logger.d("result is:-->>" + result);
		// With no result header, success depends only on a non-empty body, so network errors end
		// in dispatchFailed(false). With the header, only the exact value "000000" leads to
		// success, and any other value gives dispatchFailed(true).
		if (TextUtils.isEmpty(mResponseHeaderForResult)) {
			if (TextUtils.isEmpty(result)) {
				dispatchFailed(false);
			} else {
				dispatchSuccess(result);
			}
		} else {
			if (mResponseHeaderForResult.equals("000000")) {
				dispatchSuccess(result);
			} else {
				dispatchFailed(true);
			}
		}
	}

	@Override
	protected String onHandleResponse(HttpEntity entity) {
		InputStream is = null;
		try {
			is = entity.getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Marking and resetting lets the code look at two bytes without consuming them, so the
			// gzip or plain reader still starts at the first byte.
			bis.mark(2);
			byte[] header = new byte[2];
			int result = bis.read(header);
			bis.reset();
			// 8075 == 0x1f8b, the gzip magic bytes read big-endian
			if (result != -1 && getShort(header) == 8075) {
				is = new GZIPInputStream(bis);
			} else {
				is = bis;
			}

			InputStreamReader reader = new InputStreamReader(is, "utf-8");
			char[] data = new char[100];
			int readSize;
			StringBuffer sb = new StringBuffer();
			// Reads 100 chars at a time until read returns -1 at end of stream.
			while ((readSize = reader.read(data)) > 0) {
				sb.append(data, 0, readSize);
			}
			bis.close();
			reader.close();

			return sb.toString();

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached after an IOException or ParseException, giving a null result that onPostExecute
		// treats as an empty body.
		return null;
	}

	/**
	 * For bytes 0x1f, 0x8b: 0x1f << 8 = 7936, and the mask turns the sign-extended -117 into 139,
	 * so the sum is 8075. Without the mask the negative byte would set all the high bits.
	 */
	private int getShort(byte[] data) {
		return (data[0] << 8) | (data[1] & 0xff);
	}

	protected abstract void dispatchFailed(boolean with_errcodebody);

	protected abstract void dispatchSuccess(String result);

}
