package com.elbedor.portalnode.auth;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.datasource.DatasourceProviderInterface;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.user.StandardUser;
import com.elbedor.portalnode.user.UserRepository;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of authentication systems. Parameters: <code>login</code>, <code>password</code>,
 * <code>logout</code> (names of the request parameters, used with the prefix "p."; defaults
 * "login", "password", "logout").
 */
public abstract class AbstractAuthenticationManager implements AuthenticationSystem {

	/**
	 * logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * the configuration
	 */
	protected AuthenticationSTRUCT auth;

	/**
	 * provider of the datasources
	 */
	protected DatasourceProviderInterface datasourceProvider;

	private String loginRequestParameter = "login";

	private String passwordRequestParameter = "password";

	private String logoutRequestParameter = "logout";

	/**
	 * @see AuthenticationSystem#init(AuthenticationSTRUCT)
	 */
	public boolean init(AuthenticationSTRUCT auth) {
		this.auth = auth;
		Map parameters = auth.getParameterMap();
		loginRequestParameter = ObjectTransformer.getString(parameters.get("login"), loginRequestParameter);
		passwordRequestParameter = ObjectTransformer.getString(parameters.get("password"), passwordRequestParameter);
		logoutRequestParameter = ObjectTransformer.getString(parameters.get("logout"), logoutRequestParameter);
		return true;
	}

	/**
	 * @return name of the login request parameter (without "p.")
	 */
	public String getLoginRequestParameter() {
		return loginRequestParameter;
	}

	/**
	 * @return name of the password request parameter (without "p.")
	 */
	public String getPasswordRequestParameter() {
		return passwordRequestParameter;
	}

	/**
	 * @return name of the logout request parameter (without "p.")
	 */
	public String getLogoutRequestParameter() {
		return logoutRequestParameter;
	}

	/**
	 * @see AuthenticationSystem#setDatasourceProvider(DatasourceProviderInterface)
	 */
	public void setDatasourceProvider(DatasourceProviderInterface provider) {
		this.datasourceProvider = provider;
	}

	/**
	 * @see AuthenticationSystem#checkAuthentication(HttpServletRequest, HttpServletResponse, ElbedorUser, HashMap)
	 */
	public abstract ElbedorUser checkAuthentication(HttpServletRequest request, HttpServletResponse response, ElbedorUser defaultUser,
			HashMap postSessionVariables);

	/**
	 * Anonymous user of this system: a {@link StandardUser} with the anonymous flag
	 * @see AuthenticationSystem#createAnonymous(HttpServletRequest, Map, UserRepository)
	 */
	public ElbedorUser createAnonymous(HttpServletRequest request, Map parameterMap, UserRepository repository) {
		StandardUser user = new StandardUser(null);
		user.setAnonymous(true);
		user.setAuthenticationSystem(this);
		return user;
	}

	/**
	 * A secondary system creates its user when the default user is logged in
	 * @see AuthenticationSystem#secondaryRuleMatches(UserRepository, HttpServletRequest)
	 */
	public boolean secondaryRuleMatches(UserRepository repository, HttpServletRequest request) {
		return repository.isLoggedIn();
	}

	/**
	 * @see AuthenticationSystem#createSecondary(ElbedorUser, HttpServletRequest, HttpServletResponse)
	 */
	public ElbedorUser createSecondary(ElbedorUser defaultUser, HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

	/**
	 * @param user user
	 * @return true when the user is valid for this system
	 */
	public boolean validateUser(ElbedorUser user) {
		return user != null;
	}
}
