// Stand-in for the app's web back end (not available here): the version file that
// CheckVersionService reads (GET /app/version.json -> {"success", "lastVersionNo", "lastVersion"})
// and the apk download that DownloadVersionService fetches (GET /app/download/kinglex_<lastVersion>.apk).
// Serves on 127.0.0.1 only; the app's strings kinglex_app_version and kinglex_app_download_url
// point at DEFAULT_PORT.
package cn.normevik.kinglex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BackEndServer implements AutoCloseable {

	public static final int DEFAULT_PORT = 18080;
	public static final String VERSION_PATH = "/app/version.json";
	public static final String DOWNLOAD_PATH = "/app/download/";

	private final HttpServer server;

	/**
	 * Starts serving lastVersionNo / lastVersion and the apk bytes of that version.
	 */
	public BackEndServer(final int lastVersionNo, final String lastVersion, final byte[] apk) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_PORT), 0);
		server.createContext(VERSION_PATH, exchange -> {
			String json = "{\"success\":true,\"lastVersionNo\":" + lastVersionNo
					+ ",\"lastVersion\":\"" + lastVersion + "\"}";
			send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext(DOWNLOAD_PATH, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(DOWNLOAD_PATH.length());
			if (name.equals("kinglex_" + lastVersion + ".apk")) {
				send(exchange, 200, "application/vnd.android.package-archive", apk);
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Each request on its own connection: a client's kept connection would outlive a stopped server.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
