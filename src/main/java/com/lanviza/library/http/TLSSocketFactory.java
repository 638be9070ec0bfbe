/*
 * Wraps the socket factory of a newly initialized TLS SSLContext and passes every socket it
 * creates through enableTLS before returning it. Cipher suite queries are delegated unchanged;
 * only the enabled protocol list is changed, and only on SSLSocket instances.
 */
package com.lanviza.library.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of a TLS context with the platform's default key and trust managers, which
 * enables TLSv1.1 and TLSv1.2 on every socket where they are supported but not enabled (older
 * Android).
 */
public class TLSSocketFactory extends SSLSocketFactory {
	/**
	 * Each protocol is added only if the socket reports it as supported.
	 */
	private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

	private final SSLSocketFactory factory;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform
		// defaults.
		context.init(null, null, null);
		factory = context.getSocketFactory();
	}

	private static Socket enableTLS(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			// LinkedHashSet keeps the socket's current order and makes adding an already enabled
			// protocol a no-op. For example, enabled [TLSv1] with all three supported becomes
			// [TLSv1, TLSv1.1, TLSv1.2].
			Set<String> enabled = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			for (String protocol : PROTOCOLS) {
				if (supported.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			// Protocols that were already enabled stay enabled, so this only ever adds protocols.
			sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
		}
		// Sockets that are not SSLSocket are returned unchanged.
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTLS(factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// A socket layered over an existing connection also gets the extra protocols before its
		// handshake.
		return enableTLS(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLS(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLS(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLS(factory.createSocket(address, port, localAddress, localPort));
	}
}
