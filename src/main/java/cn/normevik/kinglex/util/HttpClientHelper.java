package cn.normevik.kinglex.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client that the version check and the download share. Its connection manager is
 * given explicitly with the http scheme: the builder's default one loads the 4.x SSL socket
 * factory, which cannot load next to the old org.apache.http.conn.ssl classes that Android itself
 * carries (NoSuchFieldError INSTANCE).
 */
public class HttpClientHelper {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	private static HttpClient httpClient;

	/**
	 * Synchronized, so concurrent first calls build only one client.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// With only http registered, the connection manager refuses an https request.
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build();
			// Allows 10 s to connect and 30 s of silence between reads. A long download can take
			// longer in total as long as data keeps arriving.
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();
			httpClient = HttpClients.custom()
					.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
					.setDefaultRequestConfig(config)
					.build();
		}
		return httpClient;
	}

}
