package com.lanviza.library.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

/**
 * Fluent wrapper over one HttpURLConnection: construct, configure, call prepare, write any body,
 * then connect. Each instance serves a single request.
 */
public class HttpRequest {

	public enum Method {
		POST, PUT, DELETE, GET
	}

	private HttpURLConnection connection;

	private OutputStream outputStream;

	/** request URL object */
	private URL url;

	public HttpRequest(final String url) throws MalformedURLException {
		this(new URL(url));
	}

	/**
	 * Open a connection to the given URL.
	 * 
	 * <p>
	 * Calling this constructor will call "openConnection" method of the given
	 * URL object.
	 * </p>
	 */
	@SneakyThrows
	public HttpRequest( final URL url) {
		this.url = url;

		// Opening the connection does not contact the server yet; headers and timeouts can still
		// be set until prepare or connect.
		connection = (HttpURLConnection) this.url.openConnection();
	}

	@SneakyThrows
	private void prepareAll(final Method method) {

		connection.setDoInput(true);
		// setRequestMethod and setSSLSocketFactory must run before the output stream is opened,
		// since opening it starts the connection.
		connection.setRequestMethod(method.name());

		try {
			// Use the TLS socket factory, falling back to the default one if it cannot be created
			if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
				// If the TLS factory cannot be built, the catch below installs the platform
				// default factory, so HTTPS requests still go out.
				httpsURLConnection.setSSLSocketFactory(new TLSSocketFactory());
			}
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			if (connection instanceof HttpsURLConnection){
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
				httpsURLConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			}
		}

		// Only POST and PUT get an output stream; the withData methods write to it and fail on a
		// GET or DELETE request.
		if (method == Method.POST || method == Method.PUT) {
			connection.setDoOutput(true);
			// The connection is established here, so setTimeout, setUserAgent and withHeaders must
			// be called before prepare.
			outputStream = connection.getOutputStream();
		}

	}

	public HttpResponse connect() {
		// The response is read and the connection disconnected in HttpResponse.create, so this
		// request cannot be reused afterwards.
		return HttpResponse.create(connection);
	}

	/**
	 * Prepare for a GET method
	 */
	public HttpRequest prepare() {
		prepareAll(Method.GET);
		return this;
	}

	/**
	 * Prepare the connection for given method.
	 */
	public HttpRequest prepare(final Method method) {
		prepareAll(method);
		return this;
	}

	/**
	 * 
	 * Set the timeout for read and connect operations
	 */
	public HttpRequest setTimeout(int timeout) {
		// The same value in milliseconds is used for both connect and read; zero means no timeout.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return this;
	}

	public HttpRequest setUserAgent(final String ua) {
		connection.setRequestProperty("User-Agent", ua);
		return this;
	}

	/**
	 * Write the given data to the connection.
	 */
	public HttpRequest withData(final String data) throws IOException {

		BufferedWriter mBufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		mBufferedWriter.write(data);
		// Closing the writer also closes the underlying output stream, so only one withData call
		// can write per request.
		mBufferedWriter.close();

		return this;
	}

	public HttpRequest withData(final HashMap<String, String> params) throws IOException {

		StringBuilder postData = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			final String delim = postData.length() > 0 ? "&" : "";
			// Keys and values are URL encoded and joined, e.g. {a=1, b=x&y} gives "a=1&b=x%26y" in
			// the HashMap's iteration order.
			postData.append(delim + URLEncoder.encode(param.getKey(), "UTF-8") + "=" + URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		return withData(postData.toString());
	}

	@SneakyThrows
	public HttpRequest withData(final byte[] data) {
		// A null array writes nothing, and unlike the String forms the stream stays open for
		// further writes.
		if (data != null) {
			outputStream.write(data);
		}

		return this;
	}

	/**
	 * Add multiple headers to the connection
	 */
	public HttpRequest withHeaders(final Map<String, String> headers) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			connection.setRequestProperty(e.getKey(), e.getValue());
		}
		return this;
	}

	/**
	 * Add multiple headers to the connection. Each header should have the form
	 * :
	 * 
	 * <pre>
	 * <code>
	 *    foo:fooval
	 *    bar:barval
	 * </code>
	 * </pre>
	 */
	public HttpRequest withHeaders(final String... headers) {
		for (String header : headers) {
			// The split is on the first colon only; "host:example.com:80" sets host to
			// "example.com:80", and "foo:" sets foo to "".
			final String[] pair = header.split("[:]", 2);
			connection.setRequestProperty(pair[0], pair[1]);
		}
		return this;
	}

}
