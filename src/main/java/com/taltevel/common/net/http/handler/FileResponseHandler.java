/*
 * Overrides getResponseData so the response body is streamed to disk in 4 KB chunks instead of
 * buffered, then returns null. The byte-array callbacks are final and forward to the File
 * overloads that subclasses implement.
 */
package com.taltevel.common.net.http.handler;

import com.taltevel.common.async.http.handler.ResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Writes the response body to the target file (creating its parent directories), posting
 * progress as it goes, and reports the file.
 */
public abstract class FileResponseHandler extends ResponseHandler {

	private static final int BUFFER_SIZE = 4096;

	private final File file;

	public FileResponseHandler(File file) {
		this.file = file;
	}

	public abstract void onSuccess(int statusCode, Header[] headers, File file);

	public abstract void onFailure(int statusCode, Header[] headers, Throwable error, File file);

	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		onSuccess(statusCode, headers, file);
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		onFailure(statusCode, headers, error, file);
	}

	@Override
	protected byte[] getResponseData(HttpEntity entity) throws IOException {
		// A missing entity or content stream leaves the target file unwritten.
		if (entity == null) {
			return null;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream input = entity.getContent();
		if (input == null) {
			return null;
		}
		// HttpEntity reports a negative length when it is unknown, so progress then carries a
		// negative total.
		int total = (int) entity.getContentLength();
		FileOutputStream output = new FileOutputStream(file);
		try {
			byte[] chunk = new byte[BUFFER_SIZE];
			int current = 0;
			int count;
			while ((count = input.read(chunk)) != -1) {
				output.write(chunk, 0, count);
				current += count;
				// Progress is cumulative: reads of 4096, 4096 and 1808 bytes report 4096, 8192 and
				// 10000.
				sendProgressMessage(current, total);
			}
		} finally {
			// Both streams are closed even if a read or write fails, and the exception still
			// propagates.
			input.close();
			output.close();
		}
		return null;
	}
}
