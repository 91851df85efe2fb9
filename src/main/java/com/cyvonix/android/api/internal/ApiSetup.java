package com.cyvonix.android.api.internal;

import com.cyvonix.android.api.services.RdioCommonAPI;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/** One-time setup of the HTTP client that RdioApiClient talks to the web API with */
final class ApiSetup {
	private static final int TIMEOUT = 30 * 1000;

	static void initialize() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
		// The web API is plain http; a connection manager of its own keeps the builder off its TLS defaults.
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		RdioApiClient.getInstance().httpClient = HttpClientBuilder.create().setUserAgent(RdioCommonAPI.userAgent).setDefaultRequestConfig(config)
				.setConnectionManager(manager).build();
	}
}
