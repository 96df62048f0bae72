/*
 * Stand-in for the sign-in service of the content server's back end (a separate server that
 * is not served by any registry). It answers the calls of the portal's GCNAuthenticationManager
 * on this machine from the content server's user table (node_db.systemuser):
 * POST ?do=31 with "login" and "password": login of an active user whose systemuser.password is
 * the MD5 of the password (as the REST API's auth/login checks it); the session is also stored in
 * systemsession with its secret, so that it is valid for the content server's REST API; the answer
 * has the header "gcn-login" and the JSON {sid, login, sessionSecret, sessionToken, user:{id, login,
 * firstName, lastName, email}}. POST ?do=31 with "sid" and "logout": ends the session. GET ?do=27&sid=..: keeps the session
 * alive (200) or answers 401 for unknown sessions. GET ?do=N&sid=..&clip=1: the content frame of page N (HTML with $content). Init parameters url, username, password name
 * the database (default jdbc:mysql://localhost:3306/node_db, node/node).
 */
package signinbackend;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers the sign-in calls (see the comment at the top of the file).
 */
public class SignInBackendServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final SecureRandom random = new SecureRandom();

	/**
	 * open sessions: session id (and session token) to user data
	 */
	private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();

	private String param(String name, String def) {
		String value = getInitParameter(name);
		return value != null ? value : def;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(param("url", "jdbc:mysql://localhost:3306/node_db?sslMode=DISABLED"), param("username", "node"), param(
				"password", "node"));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (!"31".equals(req.getParameter("do"))) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown call");
			return;
		}
		resp.setContentType("application/json; charset=UTF-8");
		String sid = req.getParameter("sid");
		if (sid != null && req.getParameter("logout") != null) {
			JSONObject session = sessions.remove(sid);
			if (session != null) {
				sessions.remove(session.getString("sessionToken"));
			}
			try (Connection connection = connect(); PreparedStatement delete = connection.prepareStatement("DELETE FROM systemsession WHERE id = ?")) {
				delete.setString(1, sid);
				delete.executeUpdate();
			} catch (SQLException e) {
				log("session removal failed", e);
			}
			resp.getWriter().write(new JSONObject().put("responseInfo", session != null ? "OK" : "NOTFOUND").toString());
			return;
		}
		String login = req.getParameter("login");
		String password = req.getParameter("password");
		if (login == null || password == null || password.isEmpty()) {
			resp.getWriter().write(new JSONObject().put("responseInfo", "FAILURE").toString());
			return;
		}
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT id, login, firstname, lastname, email FROM systemuser WHERE login = ? AND password = MD5(?) AND active = 1")) {
			statement.setString(1, login);
			statement.setString(2, password);
			try (ResultSet result = statement.executeQuery()) {
				if (!result.next()) {
					resp.getWriter().write(new JSONObject().put("responseInfo", "FAILURE").toString());
					return;
				}
				JSONObject user = new JSONObject().put("id", result.getInt("id")).put("login", result.getString("login"))
						.put("firstName", result.getString("firstname")).put("lastName", result.getString("lastname"))
						.put("email", result.getString("email"));
				String newSid = Integer.toString(random.nextInt(Integer.MAX_VALUE));
				String secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				JSONObject session = new JSONObject().put("sid", newSid).put("login", login).put("sessionSecret", secret)
						.put("sessionToken", newSid + secret).put("user", user);
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO systemsession (id, user_id, secret) VALUES (?, ?, ?)")) {
					insert.setString(1, newSid);
					insert.setInt(2, result.getInt("id"));
					insert.setString(3, secret);
					insert.executeUpdate();
				}
				sessions.put(newSid, session);
				sessions.put(newSid + secret, session);
				resp.setHeader("gcn-login", login);
				resp.getWriter().write(session.toString());
			}
		} catch (SQLException e) {
			log("user lookup failed", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "user lookup failed");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if ("1".equals(req.getParameter("clip")) && req.getParameter("do") != null) {
			// the content frame of a back end page (clip=1) for a known session: the portal puts its view into $content
			if (!sessions.containsKey(String.valueOf(req.getParameter("sid")))) {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown session");
				return;
			}
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().write("<div class=\"gcnframe\" data-do=\"" + req.getParameter("do").replaceAll("[^0-9]", "") + "\">$content</div>");
			return;
		}
		if (!"27".equals(req.getParameter("do"))) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown call");
			return;
		}
		String sid = req.getParameter("sid");
		if (sid == null || !sessions.containsKey(sid)) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "unknown session");
			return;
		}
		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(new JSONObject().put("responseInfo", "OK").toString());
	}
}
