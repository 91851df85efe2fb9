package com.garrobex.mobile.playMusic.io;

import android.content.Context;

import com.garrobex.mobile.core.http.HttpRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Hands the transactions their HTTP client: one client for the whole app, safe to use from
 * several threads at once, speaking http and https and sending the app's user agent.
 */
public class HttpClientFactory {

	private static final int TIMEOUT_MS = 30 * 1000;

	private static HttpClient sClient;

	/**
	 * Builds the client on the first call, after the application has set the user agent, and
	 * returns the same client afterwards.
	 */
	public static synchronized HttpClient getHttpClient(Context context) {
		if (sClient == null) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory())
							.build());
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIMEOUT_MS)
					.setSocketTimeout(TIMEOUT_MS)
					.setConnectionRequestTimeout(TIMEOUT_MS)
					.build();
			sClient = HttpClientBuilder.create()
					.setConnectionManager(manager)
					.setDefaultRequestConfig(config)
					.setUserAgent(HttpRequest.getUserAgent())
					.build();
		}
		return sClient;
	}

	/**
	 * https through the platform's default TLS, checking the server's certificate and host name.
	 * (HttpClient's own SSLConnectionSocketFactory needs hostname verifier classes that the
	 * Android platform replaces with its older ones.)
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = (socket != null) ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters params = sslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
