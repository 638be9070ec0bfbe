/*
 * Collects request parameters in insertion order. It renders them as URL-encoded text for GET
 * query strings and form bodies, or as a multipart/form-data body once any stream or file part has
 * been added. AsyncHttpClient uses isMultipart to choose between the two and calls the
 * package-private encoders on a worker thread.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String, stream and file parameters of a request. Null values are ignored. With only strings the
 * request is form-urlencoded; with a stream or file it is multipart.
 */
public class RequestParams {
	/**
	 * LinkedHashMap keeps insertion order in the output, and putting a key again replaces its
	 * value without moving it.
	 */
	private final Map<String, String> strings = new LinkedHashMap<>();
	/**
	 * The same key may sit in both maps; a multipart body then carries both entries.
	 */
	private final Map<String, Part> parts = new LinkedHashMap<>();

	public RequestParams() {
	}

	public RequestParams(Map<String, String> initial) {
		for (Map.Entry<String, String> e : initial.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	public void put(String key, String value) {
		// A null value leaves any existing entry for that key as it is.
		if (value != null) {
			strings.put(key, value);
		}
	}

	public void put(String key, InputStream stream) {
		// The key is also used as the part's file name.
		put(key, stream, key, "application/octet-stream");
	}

	public void put(String key, InputStream stream, String fileName, String contentType) {
		if (stream != null) {
			parts.put(key, new Part(stream, fileName, contentType));
		}
	}

	public void put(String key, File file) {
		if (file != null) {
			parts.put(key, new Part(file, file.getName(), "application/octet-stream"));
		}
	}

	boolean isMultipart() {
		return !parts.isEmpty();
	}

	/**
	 * The string params as URL-encoded "k=v&..." text.
	 */
	String toQueryString() throws IOException {
		// Example: a="x y" and b="1&2" become a=x+y&b=1%262, since URLEncoder turns spaces into
		// plus signs.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : strings.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * A multipart/form-data body with the given boundary; streams are read to their end.
	 */
	byte[] toMultipart(String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// String fields come first, then file parts, each opened by two dashes, the boundary and
		// CRLF.
		for (Map.Entry<String, String> e : strings.entrySet()) {
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n");
		}
		for (Map.Entry<String, Part> e : parts.entrySet()) {
			Part part = e.getValue();
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + part.fileName
					+ "\"\r\nContent-Type: " + part.contentType + "\r\n\r\n");
			// Files are opened here, while streams are read to their end and closed, so a stream
			// part can be turned into a body only once.
			InputStream in = part.data instanceof File ? new FileInputStream((File) part.data) : (InputStream) part.data;
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			write(out, "\r\n");
		}
		// The closing delimiter adds two dashes after the boundary.
		write(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	@Override
	public String toString() {
		// Readable form for logs: values are not encoded, and file or stream parts show as =FILE.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : strings.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		for (Map.Entry<String, Part> e : parts.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append("=FILE");
		}
		return sb.toString();
	}

	/**
	 * A stream or file part with its file name and content type.
	 */
	private static class Part {
		final Object data;
		final String fileName;
		final String contentType;

		Part(Object data, String fileName, String contentType) {
			this.data = data;
			this.fileName = fileName;
			this.contentType = contentType;
		}
	}
}
