package com.elbedor.contentnode.activiti;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Small local HTTP server that stands in for the content server's REST API (under /rest) in the tests.
 * It answers the calls of the REST client: auth/login, auth/logout/{sid}, user/me, user/list, group/load,
 * perm/list/110, msg/send and page/load/{id}, with JSON built from the request and the users, groups and
 * sessions it holds.
 */
public class ContentServerStub extends AbstractHandler {
	/**
	 * Login and password of the admin account the engine logs in with
	 */
	public final static String ADMIN_LOGIN = "node";

	public final static String ADMIN_PASSWORD = "node";

	protected final ObjectMapper mapper = new ObjectMapper();

	protected Server server;

	/**
	 * users by id: id, firstName, lastName, email, group ids
	 */
	protected Map<Integer, Object[]> users = new LinkedHashMap<>();

	/**
	 * sessions: sid -> [secret, user id]
	 */
	protected Map<String, Object[]> sessions = new ConcurrentHashMap<>();

	/**
	 * bodies of the msg/send requests
	 */
	public List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Start the stub on a free port
	 * @throws Exception
	 */
	public ContentServerStub() throws Exception {
		user(1, "Anna", "Berg", "anna@elbedor.example", 1, 2);
		user(2, "Bernd", "Czech", "bernd@elbedor.example", 2);
		user(3, "Carla", "Dorn", "carla@elbedor.example", 2, 3);
		user(4, "David", "Ernst", "david@elbedor.example", 3);
		user(5, "Eva", "Adler", "eva@elbedor.example", 2);
		server = new Server(0);
		server.setHandler(this);
		server.start();
	}

	private void user(int id, String first, String last, String email, Integer... groups) {
		users.put(id, new Object[] { id, first, last, email, Arrays.asList(groups) });
	}

	/**
	 * Base URL of the REST API
	 * @return URL
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rest";
	}

	/**
	 * Open a session for the user (as a login in the content server does)
	 * @param userId user id
	 * @return [sid, secret]
	 */
	public String[] openSession(int userId) {
		String sid = Integer.toString(Math.abs(UUID.randomUUID().hashCode()));
		String secret = UUID.randomUUID().toString();
		sessions.put(sid, new Object[] { secret, userId });
		return new String[] { sid, secret };
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		List<String> path = Arrays.stream(target.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
		Map<String, Object> answer = new LinkedHashMap<>();
		String call = path.size() >= 3 ? path.get(1) + "/" + path.get(2) : "";
		Integer sessionUser = sessionUser(request);

		if ("auth/login".equals(call)) {
			Map<?, ?> body = mapper.readValue(request.getInputStream(), Map.class);
			if (ADMIN_LOGIN.equals(body.get("login")) && ADMIN_PASSWORD.equals(body.get("password"))) {
				String[] session = openSession(1);
				response.addCookie(new Cookie("GCN_SESSION_SECRET", session[1]));
				answer.put("sid", session[0]);
				answer.put("user", user(1, false));
				ok(answer);
			} else {
				info(answer, "INVALIDDATA", "Wrong login or password");
			}
		} else if (sessionUser == null) {
			info(answer, "AUTHREQUIRED", "Invalid session");
		} else if ("auth/logout".equals(call)) {
			sessions.remove(request.getParameter("sid"));
			ok(answer);
		} else if ("user/me".equals(call)) {
			answer.put("user", user(sessionUser, false));
			ok(answer);
		} else if ("user/list".equals(call)) {
			boolean groups = "true".equals(request.getParameter("groups"));
			answer.put("users", users.keySet().stream().map(id -> user(id, groups)).collect(Collectors.toList()));
			ok(answer);
		} else if ("group/load".equals(call)) {
			Map<String, Object> root = group(1, "Root");
			root.put("children", Arrays.asList(group(2, "Editors"), group(3, "Guests")));
			answer.put("groups", Arrays.asList(root));
			ok(answer);
		} else if ("perm/list".equals(call)) {
			Map<String, String> bits = new LinkedHashMap<>();
			bits.put("1", "111");
			bits.put("2", "100");
			bits.put("3", "000");
			answer.put("groups", bits);
			ok(answer);
		} else if ("msg/send".equals(call)) {
			messages.add(mapper.readValue(request.getInputStream(), Map.class));
			ok(answer);
		} else if ("page/load".equals(call) && path.size() == 4 && path.get(3).matches("[1-9][0-9]{0,3}")) {
			Map<String, Object> page = new LinkedHashMap<>();
			page.put("id", Integer.parseInt(path.get(3)));
			page.put("languageVariants", "true".equals(request.getParameter("langvars")) ? Collections.emptyMap() : null);
			answer.put("page", page);
			ok(answer);
		} else {
			info(answer, "NOTFOUND", "Not found: " + target);
		}
		response.setContentType("application/json");
		mapper.writeValue(response.getOutputStream(), answer);
	}

	/**
	 * Get the user of the session given by parameter sid and cookie GCN_SESSION_SECRET
	 */
	protected Integer sessionUser(HttpServletRequest request) {
		Object[] session = request.getParameter("sid") != null ? sessions.get(request.getParameter("sid")) : null;
		if (session == null || request.getCookies() == null) {
			return null;
		}
		for (Cookie cookie : request.getCookies()) {
			if ("GCN_SESSION_SECRET".equals(cookie.getName()) && session[0].equals(cookie.getValue())) {
				return (Integer) session[1];
			}
		}
		return null;
	}

	protected Map<String, Object> user(int id, boolean withGroups) {
		Object[] u = users.get(id);
		Map<String, Object> user = new LinkedHashMap<>();
		user.put("id", u[0]);
		user.put("firstName", u[1]);
		user.put("lastName", u[2]);
		user.put("email", u[3]);
		if (withGroups) {
			String[] names = { "", "Root", "Editors", "Guests" };
			user.put("groups", ((List<?>) u[4]).stream().map(g -> group((Integer) g, names[(Integer) g])).collect(Collectors.toList()));
		}
		return user;
	}

	protected Map<String, Object> group(int id, String name) {
		Map<String, Object> group = new LinkedHashMap<>();
		group.put("id", id);
		group.put("name", name);
		group.put("description", name + " group");
		return group;
	}

	protected void ok(Map<String, Object> answer) {
		info(answer, "OK", "OK");
	}

	protected void info(Map<String, Object> answer, String code, String message) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("responseCode", code);
		info.put("responseMessage", message);
		answer.put("responseInfo", info);
	}
}
