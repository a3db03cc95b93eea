/*
 * Wraps an HTTP entity so that writing its body reports progress. writeTo gives the wrapped entity
 * a CountingOutputStream, which forwards each write to the real stream and then tells the listener
 * the running byte total.
 */
package com.evrerel.ercs.message;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * An upload body that tells its listener how many bytes have been written so far.
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {

	private final ProgressListener listener;

	public ProgressOutHttpEntity(final HttpEntity entity, final ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		// A stream that already counts is passed on as it is, so bytes are not counted twice.
		this.wrappedEntity.writeTo(out instanceof CountingOutputStream ? out
				: new CountingOutputStream(out, this.listener));
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		/**
		 * Running total since this stream was made; for example, writes of 4096 then 100 bytes
		 * report 4096, then 4196.
		 */
		private long transferred;

		CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			// The total is raised only after the underlying write returns, so a write that throws
			// is not counted.
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
