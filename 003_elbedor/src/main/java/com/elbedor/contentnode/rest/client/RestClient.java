package com.elbedor.contentnode.rest.client;

import com.elbedor.contentnode.rest.client.exceptions.AuthRequiredRestException;
import com.elbedor.contentnode.rest.client.exceptions.InvalidDataRestException;
import com.elbedor.contentnode.rest.client.exceptions.NotFoundRestException;
import com.elbedor.contentnode.rest.client.exceptions.RestException;
import com.elbedor.contentnode.rest.model.User;
import com.elbedor.contentnode.rest.model.request.LoginRequest;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.LoginResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.contentnode.rest.model.response.UserLoadResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Java client of the content server's REST API (JAX-RS 2 client with JSON).
 * After {@link #login(String, String)}, every request made through {@link #base()} carries the session id
 * as query parameter "sid" and the session secret as cookie GCN_SESSION_SECRET.
 */
public class RestClient {
	/**
	 * Name of the cookie holding the session secret
	 */
	public final static String SESSION_SECRET_COOKIE_NAME = "GCN_SESSION_SECRET";

	/**
	 * Name of the query parameter holding the session id
	 */
	public final static String PARAM_SESSION_ID = "sid";

	/**
	 * Base URI of the REST API
	 */
	protected String baseUri;

	/**
	 * JAX-RS client
	 */
	protected Client client;

	/**
	 * Session id of the current login (null when not logged in)
	 */
	protected String sid;

	/**
	 * Session secret of the current login
	 */
	protected String sessionSecret;

	/**
	 * Create a client for the REST API at the given base URI
	 * @param baseUri base URI, e.g. http://localhost:8080/rest
	 */
	public RestClient(String baseUri) {
		this.baseUri = baseUri;
		// the server may answer more properties than the model classes hold
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		client = ClientBuilder.newClient().register(JacksonFeature.class).register(new ContextResolver<ObjectMapper>() {
			@Override
			public ObjectMapper getContext(Class<?> type) {
				return mapper;
			}
		}).register((ClientRequestFilter) request -> {
			if (sessionSecret != null && !request.getHeaders().containsKey(HttpHeaders.COOKIE)) {
				request.getHeaders().add(HttpHeaders.COOKIE, new Cookie(SESSION_SECRET_COOKIE_NAME, sessionSecret).toString());
			}
		});
	}

	/**
	 * Log in with login name and password (POST auth/login). The session is used by all later requests
	 * @param login login name
	 * @param password password
	 * @throws RestException if the login fails
	 */
	public void login(String login, String password) throws RestException {
		LoginRequest request = new LoginRequest();
		request.setLogin(login);
		request.setPassword(password);
		try {
			Response response = client.target(baseUri).path("auth").path("login").request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity(request, MediaType.APPLICATION_JSON_TYPE));
			NewCookie secretCookie = response.getCookies().get(SESSION_SECRET_COOKIE_NAME);
			LoginResponse loginResponse = response.readEntity(LoginResponse.class);
			assertResponse(loginResponse);
			sid = loginResponse.getSid();
			sessionSecret = secretCookie != null ? secretCookie.getValue() : null;
		} catch (ProcessingException | WebApplicationException e) {
			throw new RestException("Login failed", e);
		}
	}

	/**
	 * Log out the current session (POST auth/logout/{sid}). Does nothing when not logged in
	 * @throws RestException if the logout fails
	 */
	public void logout() throws RestException {
		if (sid == null) {
			return;
		}
		try {
			GenericResponse response = base().path("auth").path("logout").path(sid).request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity("", MediaType.APPLICATION_JSON_TYPE), GenericResponse.class);
			assertResponse(response);
		} catch (ProcessingException | WebApplicationException e) {
			throw new RestException("Logout failed", e);
		} finally {
			sid = null;
			sessionSecret = null;
		}
	}

	/**
	 * Get the user of the session with the given id and secret (GET user/me)
	 * @param sid session id
	 * @param sessionSecret session secret
	 * @return the user of the session
	 * @throws RestException if the session is not valid or the request fails
	 */
	public User authenticate(String sid, String sessionSecret) throws RestException {
		if (sid == null || sessionSecret == null) {
			throw new AuthRequiredRestException("Session id and secret are required");
		}
		try {
			UserLoadResponse response = client.target(baseUri).path("user").path("me").queryParam(PARAM_SESSION_ID, sid)
					.request(MediaType.APPLICATION_JSON_TYPE).cookie(SESSION_SECRET_COOKIE_NAME, sessionSecret).get(UserLoadResponse.class);
			assertResponse(response);
			return response.getUser();
		} catch (ProcessingException | WebApplicationException e) {
			throw new RestException("Authentication failed", e);
		}
	}

	/**
	 * Get the base target of the REST API, with the session id of the current login
	 * @return web target
	 */
	public RestTarget base() {
		WebTarget target = client.target(baseUri);
		if (sid != null) {
			target = target.queryParam(PARAM_SESSION_ID, sid);
		}
		return new RestTarget(target);
	}

	/**
	 * Check that the response has the code OK
	 * @param response response
	 * @throws RestException (NotFoundRestException, InvalidDataRestException, AuthRequiredRestException or RestException) for any other code
	 */
	public <T extends GenericResponse> void assertResponse(T response) throws RestException {
		ResponseInfo info = response != null ? response.getResponseInfo() : null;
		if (info == null) {
			throw new RestException("Response without response info");
		}
		if (info.getResponseCode() == ResponseCode.OK) {
			return;
		}
		String message = info.getResponseCode() + ": " + info.getResponseMessage();
		if (info.getResponseCode() == ResponseCode.NOTFOUND) {
			throw new NotFoundRestException(message);
		} else if (info.getResponseCode() == ResponseCode.INVALIDDATA) {
			throw new InvalidDataRestException(message);
		} else if (info.getResponseCode() == ResponseCode.AUTHREQUIRED) {
			throw new AuthRequiredRestException(message);
		} else {
			throw new RestException(message);
		}
	}
}
