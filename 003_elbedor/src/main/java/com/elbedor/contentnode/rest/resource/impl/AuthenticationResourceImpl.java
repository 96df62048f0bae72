package com.elbedor.contentnode.rest.resource.impl;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.rest.client.RestClient;
import com.elbedor.contentnode.rest.model.User;
import com.elbedor.contentnode.rest.model.request.LoginRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.LoginResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

import java.security.SecureRandom;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * Login and logout of the content server's REST API. A login checks the password against
 * systemuser.password (the database's MD5 of the password, hex) and opens a session in the table
 * systemsession: the numeric session id is answered as "sid", the session secret as cookie GCN_SESSION_SECRET.
 * Later requests name the session by the query parameter "sid" and carry the cookie.
 */
@Path("/auth")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthenticationResourceImpl {

	private final static SecureRandom RANDOM = new SecureRandom();

	/**
	 * Log in with login name and password. Wrong or missing credentials are answered with NOTFOUND
	 * @param request login request
	 * @return response with sid and user, and the cookie with the session secret
	 * @throws NodeException
	 */
	@POST
	@Path("/login")
	public Response login(LoginRequest request) throws NodeException {
		String login = request != null ? request.getLogin() : null;
		String password = request != null ? request.getPassword() : null;
		LoginResponse response = new LoginResponse();
		if (ObjectTransformer.isEmpty(login) || ObjectTransformer.isEmpty(password)) {
			response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, "Login and password are required"));
			return Response.ok(response).build();
		}

		try (Trx trx = new Trx()) {
			User user = DBUtils.select("SELECT id, firstname, lastname, email FROM systemuser WHERE login = ? AND password = MD5(?) AND active = 1", st -> {
				st.setString(1, login);
				st.setString(2, password);
			}, rs -> rs.next() ? UserResourceImpl.getUser(rs) : null);
			if (user == null) {
				trx.success();
				response.setResponseInfo(new ResponseInfo(ResponseCode.NOTFOUND, "Wrong login or password"));
				return Response.ok(response).build();
			}

			String sid = Integer.toString(1 + RANDOM.nextInt(Integer.MAX_VALUE - 1));
			byte[] secretBytes = new byte[16];
			RANDOM.nextBytes(secretBytes);
			String secret = ObjectTransformer.encodeBinary(secretBytes);
			DBUtils.executeUpdate("INSERT INTO systemsession (id, user_id, secret) VALUES (?, ?, ?)", sid, user.getId(), secret);
			trx.success();

			response.setSid(sid);
			response.setUser(user);
			response.setResponseInfo(ResponseInfo.ok("Successfully logged in"));
			return Response.ok(response).cookie(new NewCookie(RestClient.SESSION_SECRET_COOKIE_NAME, secret, "/", null, null, NewCookie.DEFAULT_MAX_AGE, false, true))
					.build();
		}
	}

	/**
	 * Log out the session, which must match the session secret of the cookie. The cookie is removed
	 * @param sid session id
	 * @param secret session secret from the cookie
	 * @return response (NOTFOUND when there is no such session)
	 * @throws NodeException
	 */
	@POST
	@Path("/logout/{sid}")
	public Response logout(@PathParam("sid") String sid, @CookieParam(RestClient.SESSION_SECRET_COOKIE_NAME) String secret) throws NodeException {
		int deleted;
		try (Trx trx = new Trx()) {
			deleted = DBUtils.executeUpdate("DELETE FROM systemsession WHERE id = ? AND secret = ?", sid, secret);
			trx.success();
		}
		if (deleted == 0) {
			return Response.ok(new GenericResponse(null, new ResponseInfo(ResponseCode.NOTFOUND, "No session " + sid))).build();
		}
		return Response.ok(new GenericResponse(null, ResponseInfo.ok("Successfully logged out")))
				.cookie(new NewCookie(RestClient.SESSION_SECRET_COOKIE_NAME, "", "/", null, null, 0, false, true)).build();
	}
}
