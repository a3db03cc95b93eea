/*
 * Copies an input stream into a StringBuffer, either as a thread a caller starts or through its
 * static methods called directly; the type given to the constructor picks line-by-line or raw-byte
 * reading, and any other value makes run do nothing.
 */
package com.evrerel.ercs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Read stream thread
 * 
 */

class StreamReader extends Thread {
	public final static int READ_BY_STRING = 1;

	public final static int READ_BY_BYTE = 2;

	private InputStream mInputStream;

	private StringBuffer mContent;

	private int mReadType;

	StreamReader(InputStream isInputStream, StringBuffer content, int type) {
		mInputStream = isInputStream;
		mContent = content;
		mReadType = type;
	}

	@Override
	public void run() {
		try {
			if (mReadType == READ_BY_STRING) {
				read(mInputStream, mContent);
			} else if (mReadType == READ_BY_BYTE) {
				read(mInputStream, mContent, null);
			}
		} catch (IOException e) {
			MyLogger.getLogger("all").e("", e);
		}
	}

	public final static void read(InputStream isInputStream, StringBuffer content)
			throws IOException {
		// A null stream or buffer returns without reading or closing anything.
		if ((null == isInputStream) || (null == content))
			return;
		InputStreamReader inputstreamreader = new InputStreamReader(isInputStream);
		BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
		String line = null;
		// Lines are rejoined with "\n", so "a\r\nb" becomes "a\nb\n" and a last line without a
		// terminator gains one.
		while ((line = bufferedreader.readLine()) != null) {
			content.append(line).append("\n");
		}
		bufferedreader.close();
	}

	public final static void read(InputStream isInputStream, StringBuffer content, byte[] bytes)
			throws IOException {
		if ((null == isInputStream) || (null == content))
			return;
		if (null == bytes) {
			bytes = new byte[1024];
		}
		int len = -1;
		// Each chunk is decoded with the platform default charset; a 1024-byte buffer is used when
		// the caller passes null.
		while ((len = isInputStream.read(bytes)) != -1) {
			content.append(new String(bytes, 0, len));
		}
		isInputStream.close();
	}
}
