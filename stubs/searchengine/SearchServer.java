/*
 * Stand-in for the full-text search engine the search module calls (a separate server that no
 * registry serves). It answers GET <path>?q=<text> on this machine with the content objects of the
 * content repository (portal_cr) whose text attributes contain the text (case-insensitive), as
 * <results><url>http://localhost/?C=<contentid></url>...</results>, the format the module reads.
 */
package searchengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The search stand-in (see the comment at the top of the file).
 */
public class SearchServer {

	private HttpServer server;

	private final String url;

	private final String user;

	private final String password;

	/**
	 * Create the server
	 * @param url JDBC URL of the content repository
	 * @param user database user
	 * @param password database password
	 */
	public SearchServer(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Start listening on the port (path /search)
	 * @param port port
	 * @throws IOException
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/search", this::handle);
		server.start();
	}

	/**
	 * Stop the server
	 */
	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String text = "";

		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("q=")) {
					text = URLDecoder.decode(pair.substring(2), "UTF-8");
				}
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>\n");
		int status = 200;

		if (text.trim().length() > 0) {
			try (Connection c = DriverManager.getConnection(url, user, password);
					PreparedStatement st = c.prepareStatement("SELECT DISTINCT contentid FROM contentattribute WHERE LOWER(value_text) LIKE ? ORDER BY contentid")) {
				st.setString(1, "%" + text.trim().toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						xml.append("<url>http://localhost/?C=").append(rs.getString(1)).append("</url>\n");
					}
				}
			} catch (SQLException e) {
				status = 500;
			}
		}
		xml.append("</results>\n");
		byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);

		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
