/*
 * Stand-in for the update server of the product vendor (not served by any registry). It runs on
 * this machine as a small HTTP server and answers the update check of the portal
 * (UpdateChecker): GET /update/?p=<product>&v=<version>&b=<build>&h=<hardware checksum>&k=<serial>
 * is answered with the line "1" when the newest version/build it is configured with is newer
 * than the one sent, else "0".
 * Start: java updatebackend.UpdateBackendServer <port> <newest version> <newest build>
 */
package updatebackend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers update checks (see the comment at the top of the file).
 */
public class UpdateBackendServer {

	private final int newestVersion;

	private final int newestBuild;

	private HttpServer server;

	/**
	 * @param newestVersion newest version
	 * @param newestBuild newest build
	 */
	public UpdateBackendServer(int newestVersion, int newestBuild) {
		this.newestVersion = newestVersion;
		this.newestBuild = newestBuild;
	}

	/**
	 * Start answering on the port (0: any free port)
	 * @param port port
	 * @return the port
	 * @throws IOException
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/update/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Stop the server
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * @param version version sent
	 * @param build build sent
	 * @return true when the configured version/build is newer
	 */
	public boolean isNewer(int version, int build) {
		return newestVersion > version || (newestVersion == version && newestBuild > build);
	}

	private static int number(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		byte[] body;
		int status;
		if (query.get("p") == null || query.get("v") == null || query.get("b") == null) {
			status = 400;
			body = "product, version and build are required\n".getBytes(StandardCharsets.UTF_8);
		} else {
			status = 200;
			boolean newer = isNewer(number(query.get("v")), number(query.get("b")));
			System.out.println("update check of " + query.get("p") + " " + query.get("v") + "/" + query.get("b") + ": "
					+ (newer ? "update available" : "up to date"));
			body = (newer ? "1\n" : "0\n").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Run the stand-in
	 * @param args port, newest version, newest build
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		UpdateBackendServer server = new UpdateBackendServer(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("update stand-in listening on port " + server.start(Integer.parseInt(args[0])));
	}
}
