/*
 * Authenticates portal users against a remote backend over HTTP. It posts a login and password to
 * a configured URL and wraps the JSON reply in a GCNUser kept in the HTTP session. init must run
 * first: it reads the configuration map, parses the header, username and password expressions, and
 * keeps the bare URL for pings while appending a "do" query to the login URL. checkAuthentication
 * and createSecondary both look up the session user, then either keep the backend session alive or
 * log in through authenticate, and finally set or revoke a session-secret cookie. A failed backend
 * login stores its time in the session, so authenticate skips the backend until the retry interval
 * has passed.
 */
package com.elbedor.portalnode.auth.manager;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.resolving.JSONResolvable;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.portalnode.auth.AbstractAuthenticationManager;
import com.elbedor.portalnode.auth.AuthenticationSTRUCT;
import com.elbedor.portalnode.auth.CookieAuthority;
import com.elbedor.portalnode.user.GCNUser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class GCNAuthenticationManager extends AbstractAuthenticationManager {

	/**
	 * Name of the cookie that carries the user's "sessionSecret" value; it is assigned while a
	 * user is logged in and revoked when none is.
	 */
	private final static String GCN_SESSION_SECRET_COOKIE_NAME = "GCN_SESSION_SECRET";

	/**
	 * Keys looked up in the configuration map in init; when a key is absent, the matching field
	 * keeps its current default.
	 */
	private final static String CONNECTION_TIMEOUT = "timeout";

	private final static String SOCKET_TIMEOUT = "sockettimeout";

	private final static String CONNECTION_RETRY = "connectionretry";

	private final static String BACKEND_LOGIN_RETRY_INTERVAL = "backendLoginRetryInterval";

	private final static String SESSION_REFRESH_INTERVAL = "refreshinterval";

	/**
	 * Session attribute holding the time, in seconds, of the last failed backend login; the
	 * class's toString is part of the key.
	 */
	private static final String SESSION_LOGIN_FAILURE_TIME = "LoginFailureTime." + GCNAuthenticationManager.class.toString();
    
    /**
     * The authentication url
     */
    protected String authURL;

    /**
     * The authentication header map (key->value)
     */
    protected Map<String, EvaluableExpression> authHeaders = new HashMap<String, EvaluableExpression>();
    
    /**
     * The username expression
     */
    protected EvaluableExpression userNameExpression;
    
    /**
     * The password expression
     */
    protected EvaluableExpression passWordExpression;
    
    /**
     * The list of cookies which will be forwarded
     */
    protected String[] forwardCookies;

	/**
	 *  socket timeout in ms
	 */
	protected int socketTimeout = 5000;

	/**
	 *  connection timeout in ms
	 */
	protected long connectionTimeout = 5000;

	/**
	 *  connection retry before timeout
	 */
	protected int connectionRetry = 3;
    
    /**
     * Returns false only when no "url" parameter is set; header, username and password expressions
     * that fail to parse are logged and left out, and init still succeeds.
     */
    @Override
	public boolean init(AuthenticationSTRUCT auth) {
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("Initializing");
		}
		// The base class is initialised before this class's own parameters are read.
		super.init(auth);

		Map parameterMap = auth.getParameterMap();
		String username, password;

		// Interval in seconds, since authenticate compares it with timestamps in seconds; the
		// default of 0 lets every request retry after a failure.
		backendLoginRetryInterval = ObjectTransformer.getInt(parameterMap.get(BACKEND_LOGIN_RETRY_INTERVAL), backendLoginRetryInterval);
		this.authURL = ObjectTransformer.getString(parameterMap.get("url"),
				null);
		// The "header" parameter is split on "," into entries and on "=" into name and expression,
		// so "A=x,B=y" gives headers A and B whose values are parsed as expressions.
		Map<String, String> headerMap = StringUtils.splitIntoMap(ObjectTransformer.getString(parameterMap.get("header"), ""),
				",", "=");
		for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			try {
				Expression expression = ExpressionParser.getInstance().parse(entry.getValue());
				// Only evaluable expressions are kept; any other parsed result is dropped without
				// a log entry.
				if (expression instanceof EvaluableExpression) {
					this.authHeaders.put(entry.getKey(), (EvaluableExpression) expression);
				}
			} catch (ParserException e) {
				this.logger.error("Error while parsing header expression {" + entry.getValue() + "}", e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Forwarded headers:");
			if (headerMap.isEmpty()) {
				logger.debug(" - none - ");
			} else {
				for (Map.Entry<String, EvaluableExpression> entry2 : this.authHeaders.entrySet()) {
					logger.debug(" " + entry2.getKey() + " = " + entry2.getValue().getExpressionString());
				}
			}
		}

		username = ObjectTransformer.getString(parameterMap.get("username"),
				null);
		// With no username expression, createSecondary sends a null login to the backend.
		if (!ObjectTransformer.isEmpty(username)) {
			try {
				Expression expression = ExpressionParser.getInstance().parse(username);
				if (expression instanceof EvaluableExpression) {
					this.userNameExpression = (EvaluableExpression) expression;
				}
			} catch (ParserException e) {
				this.logger.error("Error while parsing username expression {" + username + "}", e);
			}
		}
		
		if (logger.isDebugEnabled()) {
			if (this.userNameExpression != null) {
				logger.debug("Username expression: " + this.userNameExpression.getExpressionString());
			} else {
				logger.debug("No Username expression used");
			}
		}

		password = ObjectTransformer.getString(parameterMap.get("password"),
				null);
		if (!ObjectTransformer.isEmpty(password)) {
			try {
				Expression expression = ExpressionParser.getInstance().parse(password);
				if (expression instanceof EvaluableExpression) {
					this.passWordExpression = (EvaluableExpression) expression;
				}
			} catch (ParserException e) {
				this.logger.error("Error while parsing password expression {" + password + "}", e);
			}
		}

		if (logger.isDebugEnabled()) {
			if (this.passWordExpression != null) {
				logger.debug("Password expression: " + this.passWordExpression.getExpressionString());
			} else {
				logger.debug("No Password expression used");
			}
		}
		
		String cookieString = ObjectTransformer.getString(parameterMap.get("cookie"), null);
		if (!ObjectTransformer.isEmpty(cookieString)) {
			// Comma-separated names of request cookies that authenticate copies onto the backend
			// request.
			this.forwardCookies = StringUtils.splitString(cookieString, ",");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Forwarded cookies:");
			if (forwardCookies != null) {
				for (int i = 0; i < forwardCookies.length; i++) {
					logger.debug(" " + forwardCookies[i]);
				}
			} else {
				logger.debug(" - none -");
			}
		}

		// get the socketTimeout, connectionTimeout and connectionRetry from parameterMap
		socketTimeout = ObjectTransformer.getInt(parameterMap.get(SOCKET_TIMEOUT), socketTimeout);
		// Kept as a long here; getHttpClient casts it to int for the connection timeout parameter.
		connectionTimeout = ObjectTransformer.getLong(parameterMap.get(CONNECTION_TIMEOUT), connectionTimeout);
		connectionRetry = ObjectTransformer.getInt(parameterMap.get(CONNECTION_RETRY), connectionRetry);

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("socketTimeout is set to " + socketTimeout + " ms");
			this.logger.debug("connectionTimeout is set to " + connectionTimeout + " ms");
			this.logger.debug("connectionRetry is set to " + connectionRetry);
		}

		// Seconds between backend pings; keepSessionAlive converts it to milliseconds.
		refreshInterval = ObjectTransformer.getInt(parameterMap.get(SESSION_REFRESH_INTERVAL), refreshInterval);
		if (logger.isDebugEnabled()) {
			logger.debug("Session refresh interval: " + refreshInterval + " s");
		}

		if (ObjectTransformer.isEmpty(this.authURL)) {
			this.logger.error("No authentication url configured");
			return false;
		} else {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("Authentication url from conf: {" + this.authURL + "}");
			}
			// The ping uses the bare URL with its own query, while login and logout post to the
			// URL with "?do=31" appended.
			pingURL = authURL;
			authURL = authURL + "?do=31";
			return true;
		}
	}

    /* (non-Javadoc)
	 * @see com.elbedor.portalnode.auth.AbstractAuthenticationManager#checkAuthentication(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.elbedor.api.lib.auth.ElbedorUser, java.util.HashMap)
	 */
    public ElbedorUser checkAuthentication(HttpServletRequest request, HttpServletResponse response, ElbedorUser defaultUser, HashMap postSessionVariables) {

        // extract request parameters
        String name=request.getParameter("p."+getLoginRequestParameter());
        // Each request parameter name is "p." plus the configured name, so a configured login name
        // "user" is read from "p.user".
        String pass=request.getParameter("p."+getPasswordRequestParameter());
        String logout=request.getParameter("p."+getLogoutRequestParameter());

        // get the http session
        HttpSession session = request.getSession();

        // check for a logged-in user
        Object o = session.getAttribute(SESSION_USER_PARAM);

        GCNUser user;

        // With a user already in the session, login parameters are ignored; only a logout value of
        // exactly "true" ends the session, and any other request may ping the backend.
        if (o instanceof GCNUser) {
            user = (GCNUser) o;
            if ("true".equals(logout)) {
                logout(session, SESSION_USER_PARAM, user);
                user = null;
            } else {
                keepSessionAlive(user);
            }
        } else {
        	
            user = login(session, SESSION_USER_PARAM, name, pass, postSessionVariables, request, response);
        }

        // The cookie is reassigned on every request that has a user and revoked otherwise,
        // including right after a logout or a failed login.
        if (null != user) {
            assignSessionSecretCookie(request, response, user);
        }
        else {
            revokeSessionSecretCookie(request, response);
        }

        return user;
    }

    /* (non-Javadoc)
     * @see com.elbedor.portalnode.auth.AbstractAuthenticationManager#createSecondary(com.elbedor.api.lib.auth.ElbedorUser, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
	@Override
	public ElbedorUser createSecondary(ElbedorUser defaultUser, HttpServletRequest request, HttpServletResponse response) {
		
		// get the http session
		HttpSession session = request.getSession();

		// check for a logged-in user
		Object o = session.getAttribute(SESSION_USER_PARAM);

		// A user already in the session is reused without a new backend login.
		if (o instanceof GCNUser) {
			GCNUser gcnUser = (GCNUser) o;
			// do the session keep-alive
			keepSessionAlive(gcnUser);

			// return the user that was logged in before
			return gcnUser;
		}

		// details for login request, evaluated against the default user
		String userName = null;
		String passWord = null;
		
		// Both expressions are evaluated against the default user; an evaluation error leaves the
		// value null, and authenticate is still called with it.
		if (userNameExpression != null) {
			try {
				Object value = userNameExpression.evaluate(new ExpressionQueryRequest(new PropertyResolver(defaultUser), null), 0);

				userName = ObjectTransformer.getString(value, null);
			} catch (ExpressionParserException e) {
				this.logger.error("Error while evaluating username expression", e);
			}
		}

		if (passWordExpression != null) {
			try {
				Object value = passWordExpression.evaluate(new ExpressionQueryRequest(new PropertyResolver(defaultUser), null), 0);
				passWord = ObjectTransformer.getString(value, null);
			} catch (ExpressionParserException e) {
				this.logger.error("Error while evaluating password expression", e);
			}
		}
		
		// login the user
		JSONObject jsonUserData = authenticate(userName, passWord, defaultUser, request, response);
		// A failed login clears any stale session-secret cookie before returning null.
		if (jsonUserData == null) {
			revokeSessionSecretCookie(request, response);
			return null;
		}
		// Unlike login, this path stores the user only in the session and not in a post-session
		// variables map.
		GCNUser user = new GCNUser(new JSONResolvable(jsonUserData), this);
		session.setAttribute(SESSION_USER_PARAM, user);
		assignSessionSecretCookie(request, response, user);
		return user;
	}
    
    protected GCNUser login(HttpSession session, String sessionUserId, String name, String pass, Map postSessionVariables, HttpServletRequest request, HttpServletResponse response) {
        
        // Missing credentials return null at once, with no backend call and no failure timestamp
        // recorded.
        if (ObjectTransformer.isEmpty(name) || ObjectTransformer.isEmpty(pass)) {
            return null;
        }
        JSONObject jsonUserData = authenticate(name, pass, null, request, response);
        
        if(jsonUserData == null){
        	   return null;
        }
        
        GCNUser user = new GCNUser(new JSONResolvable(jsonUserData), this);
        
        session.setAttribute(sessionUserId, user);
        // The user is also written to the caller's map under the session key, so
        // postSessionVariables must not be null here.
        postSessionVariables.put(sessionUserId, user);
        
        return user;
    }

	protected void logout(HttpSession session, String sessionUserId, GCNUser user) {
		// The session attribute is removed before the backend call, so the local logout holds even
		// if the request below fails.
		session.removeAttribute(sessionUserId);

		HttpClient client = getHttpClient();
		PostMethod post = new PostMethod(authURL);

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("Attempting logout for sid {" + user.get("sid") + "}, user {" + user.get("login") + "}");
		}

		// Posts the backend "sid" and the user's id as "logout"; the user must carry a "sid" value
		// for this line to succeed.
		NameValuePair[] data = { new NameValuePair("sid", user.get("sid").toString()), new NameValuePair("logout", user.getId()) };

		post.setRequestBody(data);

		try {
			client.executeMethod(post);
		} catch (Exception e) {
			this.logger.error("Unable to perform logout", e);
		} finally {
			// getHttpClient gives each call its own connection manager, so it is shut down here to
			// free its connections.
			post.releaseConnection();
			((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
	}

    protected JSONObject authenticate(String name, String pass, ElbedorUser user, HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();

		// Yields -1 when no failure has been recorded in this session.
		int loginErrorTime = ObjectTransformer.getInt(session.getAttribute(SESSION_LOGIN_FAILURE_TIME), -1);

		if (-1 != loginErrorTime) {
			long currentTime = System.currentTimeMillis() / 1000;

			// Example: a failure at 1000 s with an interval of 60 means a call at 1030 s (30 < 60)
			// returns null without touching the stored time, while a call at 1061 s retries.
			if (currentTime - loginErrorTime < backendLoginRetryInterval) {
				logger.debug("skipping GCN backend login: the last login failed and we have to wait for the retry interval to expire");
                // do not retry to login
				return null;
			}
			logger.debug("retrying GCN backend login: the last login failed and the retry interval expired");
		}

		HttpClient client = getHttpClient();
        PostMethod post = new PostMethod(authURL);
        URL url = null;
		
        try {
			// The parsed URL is needed only for the host of forwarded cookies; if it is malformed,
			// cookies are not forwarded but the post is still attempted.
			url = new URL(authURL);
		} catch (MalformedURLException e1) {
			logger.error("Error while parsing authentication URL {" + authURL + "}", e1);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Preparing authentication request to URL {" + authURL + "}");
		}
        // set posted headers
        for (Map.Entry<String, EvaluableExpression> entry : authHeaders.entrySet()) {
        	try {
				// Headers are evaluated against the given user, which is null on the login path;
				// empty values are skipped, and an error on one header is logged without stopping
				// the others.
				Object value = entry.getValue().evaluate(new ExpressionQueryRequest(new PropertyResolver(user), null), 0);
				
				if (!ObjectTransformer.isEmpty(value)) {
					post.addRequestHeader(entry.getKey(), ObjectTransformer.getString(value, null));
					if (this.logger.isDebugEnabled()) {
						this.logger.debug("Adding request header " + entry.getKey() + "=" + ObjectTransformer.getString(value, null));
					}
				}
			} catch (Exception e) {
				this.logger.warn("Error while setting authentication header {" + entry.getKey() + "}", e);
			}
		}

		HttpState state = client.getState();
		// forward defined cookies
		if (forwardCookies != null && url != null) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < forwardCookies.length; i++) {
					for (int j = 0; j < cookies.length; j++) {
						if (forwardCookies[i].equals(cookies[j].getName())) {
							org.apache.commons.httpclient.Cookie newCookie = new org.apache.commons.httpclient.Cookie(
									url.getHost(), cookies[j].getName(), cookies[j].getValue());

							newCookie.setPath("/");
							state.addCookie(newCookie);
							if (logger.isDebugEnabled()) {
								logger.debug("Forwarding cookie " + newCookie.toExternalForm());
							}
						}
					}
				}
			}
		}

        // Credentials go in the form body as the "login" and "password" fields.
        NameValuePair[] data = { new NameValuePair("login", name),
                                  new NameValuePair("password", pass) };
		if (logger.isDebugEnabled()) {
			logger.debug("Setting login and password fields");
		}
        post.setRequestBody(data);

        try {
			if (logger.isDebugEnabled()) {
				logger.debug("Sending authentication request");
			}
			client.executeMethod(post);

            // Success depends only on the presence of a "gcn-login" response header, not on the
            // status code; a body that is not valid JSON throws and is handled as a failure.
            Header h = post.getResponseHeader("gcn-login");
            if ( h != null) {
            	if (this.logger.isDebugEnabled()) {
            		this.logger.debug("Successfully authenticated user {" + name + "}");
            	}
            	// A successful login clears the failure time, so the next failure starts a new
            	// wait.
            	session.removeAttribute(SESSION_LOGIN_FAILURE_TIME);

            	return new JSONObject(post.getResponseBodyAsString());
            } else {
            	if (this.logger.isDebugEnabled()) {
            		this.logger.debug("Authentication failed for user {" + name + "}: Response was\n" + post.getResponseBodyAsString());
            	}
            }

        } catch (Exception e) {
			this.logger.error("Error while authenticating user", e);
        } finally {
			post.releaseConnection();
			((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
        }

		// Reached on a missing header or on any exception, so every such failure restarts the
		// retry wait from now, in seconds.
		session.setAttribute(SESSION_LOGIN_FAILURE_TIME, System.currentTimeMillis() / 1000);

        return null;
    }
    
    /**
     * Only GCNUser instances count as valid, so users from other managers are rejected.
     */
    public boolean validateUser(ElbedorUser checkUserObject) {
        return checkUserObject instanceof GCNUser;
    }

    private Cookie newSessionSecretCookie(String sessionSecret) {
        Cookie sessionSecretCookie = new Cookie(GCN_SESSION_SECRET_COOKIE_NAME, sessionSecret);
        // Path "/" makes the cookie apply to the whole host.
        sessionSecretCookie.setPath("/");
        return sessionSecretCookie;
    }

    private void assignSessionSecretCookie(HttpServletRequest request, HttpServletResponse response, GCNUser user) {
        // The secret comes from the backend's user data; when it is missing, only a warning is
        // logged and any existing cookie is left untouched.
        Object sessionSecretObject = user.get("sessionSecret");
        if (null == sessionSecretObject) {
            logger.warn("no session secret available for user `" + user + "'");
            return;
        }
        Cookie cookie = newSessionSecretCookie(sessionSecretObject.toString());
        CookieAuthority cookieAuthority = new CookieAuthority(new Cookie[] { cookie });
        cookieAuthority.assignCookies(request, response);
    }

    private void revokeSessionSecretCookie(HttpServletRequest request, HttpServletResponse response) {
        // Revocation is delegated to CookieAuthority with a cookie of the same name and path as
        // the one that was assigned.
        Cookie cookie = newSessionSecretCookie("");
        CookieAuthority cookieAuthority = new CookieAuthority(new Cookie[] { cookie });
        cookieAuthority.revokeCookies(request, response);
    }
    
    /**
     * This method creates a new HttpClient instance
     * @return the new HttpClient instance
     */
    private HttpClient getHttpClient() {
    	// Builds a new client with its own connection manager on each call; every caller shuts
    	// that manager down in a finally block.
    	HttpClient client = new HttpClient();
    	client.setHttpConnectionManager(new MultiThreadedHttpConnectionManager());
    	// A negative timeout skips the setting; connectionTimeout is used both for waiting on the
    	// connection manager and for opening the connection.
    	if (connectionTimeout >= 0) {
			client.getParams().setConnectionManagerTimeout(connectionTimeout);
			client.getParams().setIntParameter("http.connection.timeout", (int) connectionTimeout);
		}
		if (socketTimeout >= 0) {
			client.getParams().setSoTimeout(socketTimeout);
		}
		// Retries failed requests up to connectionRetry times, but never a request that was
		// already fully sent.
		client.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(connectionRetry, false));
    	return client;
    }

	/**
	 * Session attribute holding the logged-in GCNUser; login also uses it as the key in
	 * postSessionVariables.
	 */
	private static final String SESSION_USER_PARAM = "GCNUser." + GCNAuthenticationManager.class.toString();

	/**
	 * Seconds between backend pings; the default of 600 means at most one ping every ten minutes
	 * per user.
	 */
	protected int refreshInterval = 600;

	/**
	 * Seconds to wait after a failed backend login before trying again.
	 */
	protected int backendLoginRetryInterval = 0;

	/**
	 * Bare backend URL, set by init before the login query is appended.
	 */
	protected String pingURL;
	
	private void keepSessionAlive(GCNUser user) {
		// The 1000L keeps the multiplication in long arithmetic. Example: an interval of 600 gives
		// 600000 ms, so a user last refreshed 700000 ms ago is pinged.
		if ((System.currentTimeMillis() - user.getLastSessionRefresh()) > (refreshInterval * 1000L)) {
			try {
				HttpClient client = getHttpClient();
				GetMethod ping = new GetMethod(pingURL);
				// Prefers the user's "sessionToken" and falls back to "sid"; with neither, nothing
				// is sent and the refresh time stays unchanged, so the next request tries again.
				String sid = ObjectTransformer.getString(user.get("sessionToken"), ObjectTransformer.getString(user.get("sid"), null));

				if (sid == null) {
					logger.error("Could not find sid for pinging backend");
				} else {
					// Sent as a GET query: the session id plus a "do" value.
					NameValuePair[] data = { new NameValuePair("sid", sid), new NameValuePair("do", "27") };

					ping.setQueryString(data);

					long startTimestamp = System.currentTimeMillis();

					try {
						client.executeMethod(ping);
					} finally {
						ping.releaseConnection();
						((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
					}

					if (logger.isDebugEnabled()) {
						logger.debug("Executed ping request in " + (System.currentTimeMillis() - startTimestamp) + " ms");
					}
					// Updated whenever the ping returns, whatever its status code; an exception
					// skips this line, so the next call pings again.
					user.setLastSessionRefresh();
				}
			} catch (Exception e) {
				logger.error("Error while doing ping request to backend", e);
			}
		}
	}
}
