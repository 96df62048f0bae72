package com.elbedor.testutils;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple HTTP server on a local port that serves registered pages (path to text content)
 */
public class SimpleHttpServer {

	/**
	 * Port
	 */
	protected int port;

	/**
	 * Registered pages by path
	 */
	protected Map<String, String> pages = new ConcurrentHashMap<>();

	/**
	 * The server (null if not serving)
	 */
	protected HttpServer server;

	/**
	 * Create an instance
	 * @param port port to serve on
	 */
	public SimpleHttpServer(int port) {
		this.port = port;
	}

	/**
	 * Register a page
	 * @param path path (e.g. /config.properties)
	 * @param content content
	 */
	public void registerPage(String path, String content) {
		pages.put(path.startsWith("/") ? path : "/" + path, content);
	}

	/**
	 * Start serving the registered pages (other paths get 404)
	 * @throws IOException
	 */
	public synchronized void startServing() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			String content = pages.get(exchange.getRequestURI().getPath());
			byte[] body = content != null ? content.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(content != null ? 200 : 404, content != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/**
	 * Stop serving
	 */
	public synchronized void stopServing() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
