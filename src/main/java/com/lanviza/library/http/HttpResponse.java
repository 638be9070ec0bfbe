/*
 * Reads the whole body of an opened HttpURLConnection into memory, unzipping it when the server
 * marks it gzip, and keeps either the status code and body or the IOException that stopped the
 * read. create does the network read and disconnects on each path it handles. The accessors then
 * rethrow any stored IOException, unchecked, before returning data, so a failed request shows up
 * when the caller first asks for its code or content.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class HttpResponse {

	private static final int BUFFER_SIZE = 4096;
	private static final String ENCODING_GZIP = "gzip";
	private final int responseCode;
	private final byte[] responseBody;
	private final IOException exception;

	private HttpResponse(final int responseCode, final byte[] responseBody) {
		this.responseCode = responseCode;
		this.responseBody = responseBody;
		this.exception = null;
	}

	/**
	 * Failure form with code -1 and a null body; callers only reach it through the accessors,
	 * which throw the stored exception first.
	 */
	private HttpResponse(final IOException exception) {
		this.responseCode = -1;
		this.responseBody = null;
		this.exception = exception;
	}

	public static HttpResponse create(final HttpURLConnection connection) {

		try {
			InputStream input = connection.getInputStream();

			if (input == null) {
				connection.disconnect();
				return new HttpResponse(new IOException("No input stream found"));
			}

			final Map<String, List<String>> headers = connection.getHeaderFields();
			final long contentLength = findContentLength(headers);

			// This IllegalArgumentException is not an IOException, so it leaves create instead of
			// being stored in a response.
			if (contentLength > Integer.MAX_VALUE) {
				input.close();
				connection.disconnect();
				throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
			}

			final boolean shouldUncompress = isGzipEncoded(headers);

			if (shouldUncompress) {
				input = new GZIPInputStream(input);
			}

			int readSize;
			final int buffersize;

			// The length only sets the buffer's starting size; reading still goes in 4096-byte
			// chunks, so a declared length of 10000 is read as 4096, 4096 and 1808 bytes.
			if (contentLength < 0) {
				buffersize = BUFFER_SIZE;
			} else {
				buffersize = (int) contentLength;
			}

			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(buffersize);
				byte[] tmp = new byte[BUFFER_SIZE];

				// An interrupt ends the loop early, and the bytes read so far are returned as the
				// body.
				while ((readSize = input.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
					buffer.write(tmp, 0, readSize);
				}

				input.close();

				byte[] body = buffer.toByteArray();
				// The status is read after the body, once the stream has been consumed.
				final int code = connection.getResponseCode();
				
				return new HttpResponse(code, body);

			} catch (OutOfMemoryError e) {
				System.gc();
				input.close();
				return new HttpResponse(new IOException("File too large to fit into available memory"));
			} finally {
				connection.disconnect();
			}

		} catch (IOException e1) {
			connection.disconnect();
			return new HttpResponse(e1);
		}

	}

	/**
	 * Header names are matched ignoring case, and the first value that parses as a long wins, so
	 * "abc" is skipped; -1 means no usable length.
	 */
	private static long findContentLength(final Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if ("Content-Length".equalsIgnoreCase(entry.getKey())) {
				for (String v : entry.getValue()) {
					try {
						return Long.parseLong(v);
					} catch (Exception e) {
						// no problem
					}
				}
			}
		}
		return -1;
	}

	private static boolean isGzipEncoded(Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if ("Content-Encoding".equalsIgnoreCase(entry.getKey())) {
				for (String v : entry.getValue()) {
					if (ENCODING_GZIP.equalsIgnoreCase(v))
						return true;
				}
			}
		}
		return false;
	}

	@SneakyThrows
	public byte[] bytes() {
		if (exception != null)
			throw exception;
		return responseBody;
	}

	@SneakyThrows
	public int code() {
		if (exception != null)
			throw exception;
		return responseCode;
	}

	@SneakyThrows
	public JSONObject json() {
		if (exception != null)
			throw exception;
		if (responseBody == null)
			throw new IOException("Response body is not available");
		return new JSONObject(new String(responseBody, "UTF-8"));
	}

	@SneakyThrows
	public String string() {
		if (exception != null)
			throw exception;
		if (responseBody == null)
			throw new IOException("Response body is not available");
		return new String(responseBody, "UTF-8");
	}
}
