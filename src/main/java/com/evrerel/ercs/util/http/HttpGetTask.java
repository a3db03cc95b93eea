/*
 * Sends a GET for the first URL given to the task, asks for gzip or deflate compression, and
 * returns the decompressed body as text through HttpBaseTask.execute.
 */
package com.evrerel.ercs.util.http;

import com.evrerel.ercs.util.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;

public class HttpGetTask extends HttpBaseTask {


	@Override
	protected String doInBackground(String... urls) {
		logger.d("HttpTask<GET>: " + this.mTaskName + " start!");
		logger.d("HttpGetTask = " + urls[0]);
		mHttpRequest = new HttpGet(urls[0]);
		mHttpRequest.addHeader("Accept-Encoding", "gzip, deflate");
		return this.execute(true);
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	protected String onHandleResponse(HttpEntity responseEntity) {
		try {
			InputStream is = responseEntity.getContent();
			Header enc = responseEntity.getContentEncoding();
			// An absent Content-Encoding leaves the stream as it is. gzip is tested first, so a
			// value naming both encodings is read as gzip.
			String encoding = enc == null || enc.getValue() == null ? "" : enc.getValue().toLowerCase(Locale.US);
			if (encoding.contains("gzip")) {
				is = new GZIPInputStream(is);
			} else if (encoding.contains("deflate")) {
				is = new InflaterInputStream(is);
			}
			// No charset is given, so bytes are decoded with the platform default. readLine drops
			// line breaks, so a multi-line body comes back joined into one line.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str);
			}
			String object = sb.toString();
		
			logger.d("onHandleResponse="+object);
			return object;
		} catch (ParseException e1) {
			MyLogger.getLogger("all").e("",e1);
		} catch (IOException e1) {
			MyLogger.getLogger("all").e("",e1);
		} catch (OutOfMemoryError e) {
			// Any read failure, including running out of memory on a large body, yields null while
			// mResponseCode still says 200.
			MyLogger.getLogger("all").e("",e);
			return null;
		}
		return null;
	}

}
