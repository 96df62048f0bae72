package com.elbedor.portalnode.auth;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.lib.datasource.DatasourceProviderInterface;
import com.elbedor.portalnode.user.UserRepository;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A login method of the portal.
 */
public interface AuthenticationSystem {

	/**
	 * Initialize the system with its configuration
	 * @param auth configuration
	 * @return true on success
	 */
	boolean init(AuthenticationSTRUCT auth);

	/**
	 * @param provider provider of the portal's datasources
	 */
	void setDatasourceProvider(DatasourceProviderInterface provider);

	/**
	 * Check the request for a login/logout and return the user
	 * @param request request
	 * @param response response
	 * @param defaultUser user of the default system (null for the default system itself)
	 * @param postSessionVariables session attributes to be set after login
	 * @return user or null
	 */
	ElbedorUser checkAuthentication(HttpServletRequest request, HttpServletResponse response, ElbedorUser defaultUser, HashMap postSessionVariables);

	/**
	 * Create an anonymous user
	 * @param request request
	 * @param parameterMap parameters of the anonymous definition
	 * @param repository users created so far (null for the default system)
	 * @return user or null
	 */
	ElbedorUser createAnonymous(HttpServletRequest request, Map parameterMap, UserRepository repository);

	/**
	 * @param repository users created so far
	 * @param request request
	 * @return true when this secondary system shall create a user
	 */
	boolean secondaryRuleMatches(UserRepository repository, HttpServletRequest request);

	/**
	 * Create the user of a secondary system from the default user
	 * @param defaultUser default user
	 * @param request request
	 * @param response response
	 * @return user or null
	 */
	ElbedorUser createSecondary(ElbedorUser defaultUser, HttpServletRequest request, HttpServletResponse response);
}
