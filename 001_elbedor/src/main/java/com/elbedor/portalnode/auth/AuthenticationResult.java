/*
 * Builds the per-request user as a UserRepository that combines users from several configured
 * authentication systems. getAnonymousUser picks the first anonymous definition whose domain
 * pattern matches the Host header. It runs that definition's default system first, then each
 * non-default system, handing them the repository built so far. getUser does the same with the
 * configured systems: checkAuthentication on the default one, then createSecondary on the others
 * when their secondary rule matches. Every system gets the datasource provider set by
 * setDatasourceProvider, so that call should come first. Failures of a single system are logged
 * and do not stop the others.
 */
package com.elbedor.portalnode.auth;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.lib.datasource.DatasourceProviderInterface;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.lib.user.DuplicateUserTypeException;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.user.StandardUser;
import com.elbedor.portalnode.user.UserRepository;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the configured authentication systems and anonymous user
 * definitions and creates the user for a request
 */
public class AuthenticationResult {

	public static final String DEBUG_USER = "portal.user";
	/**
	 * This Authentication Settings
	 */
	public AuthenticationSTRUCT[] Authentications = null;

	/**
	 * Each entry pairs a domain pattern with its anonymous definitions; a null or empty array
	 * makes getAnonymousUser log an error and return the fallback user.
	 */
	public AnonymousUserSTRUCT[] AnonymousUsers = null;

	/**
	 * Handed to every authentication system before it is used; stays null until
	 * setDatasourceProvider is called.
	 */
	private DatasourceProviderInterface dsprovider;
	/**
	 * Create a new instance of this object
	 */
	public AuthenticationResult(AuthenticationSTRUCT[] auths,
			AnonymousUserSTRUCT[] UserDefinitions) {
		// Both arrays are kept as passed in; getUser later needs Authentications to be non-null.
		Authentications = auths;
		AnonymousUsers = UserDefinitions;
	}

	public void setDatasourceProvider(DatasourceProviderInterface dsprovider) {
		this.dsprovider = dsprovider;
	}
	/**
	 * Creates a fallback anonymous user, used when no anonymous user
	 * could be loaded for the request's domain
	 */
	protected AuthenticatedUser createAnonymousUser(){
		StandardUser stdUser = new StandardUser(null);
		stdUser.setAnonymous(true);		
		return stdUser;
	}


	/**
	 * Check for anonymous users an return the current user.
	 * 
	 * @param Req
	 *            Http Requess
	 * @return AuthenticatedUser for this request.
	 */
	public AuthenticatedUser getAnonymousUser(HttpServletRequest Req) {

		// A missing Host header is matched below as an empty string. The header
		// includes a non-default port, e.g. "example.org:8080", which the pattern must then cover.
		String domain = Req.getHeader("host");
		if (domain == null) {
			domain = "";
		}
		ElbedorUser CurUser = null;
		AuthenticationSystem authSys = null;
		
		AuthenticatedUser ret = null;

		// With no definitions at all, ret stays null and the fallback anonymous user is returned.
		if (this.AnonymousUsers != null && this.AnonymousUsers.length != 0){
			int i = 0;
			if (this.AnonymousUsers != null) {
				boolean loaded_domain = false;

				// Stops after the first matching entry, so the configuration order decides which
				// domain wins when patterns overlap.
				for (i = 0; i < this.AnonymousUsers.length && !loaded_domain; i++) {
					// Only "*" becomes a wildcard; for "*.example.org" the regex is
					// ".*.example.org", where the dots match any character, and matches() must
					// cover the whole host string.
					String RegEx = this.AnonymousUsers[i].Domain.replaceAll("\\*", ".*");

					// The equality test covers domains whose literal text does not match itself as
					// a regex; for example, "a+b.org" as a pattern does not match the host
					// "a+b.org".
					if (domain.matches(RegEx) || this.AnonymousUsers[i].Domain.equals(domain)) {
						UserRepository UserRep = new UserRepository();

						AnonymousDefinitionSTRUCT[] anon = this.AnonymousUsers[i]
								.getAnonymousUsers();
						boolean found_default = false;
						// look for default authentications
						for (int j = 0; j < anon.length && !found_default; j++) {
							if (anon[j].auth == null) {
								NodeLogger.getLogger(getClass()).error("Anonymous Authentication has no authentication mechanism assigned. {"
												+ anon[j].AuthenticationObjectID
												+ "} (Possible configuration error)");
							} else if (anon[j].auth.DefaultID) {
								found_default = true;
								try {
									authSys = AuthenticationManagerFactory.getAuthenticationSystem(anon[j].auth);
									if (authSys != null) {
										authSys.setDatasourceProvider(this.dsprovider);
										// The default system gets no repository, since nothing has
										// been loaded for this request yet.
										CurUser = authSys.createAnonymous(Req,
												anon[j].ParameterMap, null);
										if (CurUser != null) {
											NodeLogger.getLogger(getClass()).debug(
													"Loaded userid: " + CurUser.getId());
											UserRep.addUser(CurUser, anon[j].auth.id,anon[j].auth.getMappings());
										}
									} else {
										NodeLogger.getLogger(getClass()).warn(
												"Could not initalize the default anonymous Authentication System: "
														+ anon[j].auth.ClassName);
									}
								} catch (Exception ex) {
									NodeLogger.getLogger(getClass()).warn(
											"Could not load the default anonymous Authentication System.",ex);
								}
								// The default id is set even if the system failed to load or
								// returned no user.
								UserRep.setDefault(anon[j].auth.id);
							}
						}

						// Second pass over the non-default definitions, in array order; each one
						// receives the repository, so it can rely on the users added before it.
						for (int j = 0; j < anon.length; j++) {
							if (anon[j].auth != null && anon[j].auth.DefaultID==false) {
								try {
									authSys = AuthenticationManagerFactory.getAuthenticationSystem(anon[j].auth);
									if (authSys != null) {
										authSys.setDatasourceProvider(this.dsprovider);
										CurUser = authSys.createAnonymous(Req,
												anon[j].ParameterMap, UserRep);
										if (CurUser != null) {
											NodeLogger.getLogger(getClass()).debug(
													"Loaded userid: " + CurUser.getId());
											UserRep.addUser(CurUser, anon[j].auth.id,anon[j].auth.getMappings());
										}
									} else {
										NodeLogger.getLogger(getClass()).warn(
												"Could not initalize an anonymous Authentication System: "
														+ anon[j].auth.ClassName);
									}
								} catch (Exception ex) {
									// Failures of non-default systems are logged only at debug
									// level, unlike the default system's warning.
									NodeLogger.getLogger(getClass()).debug(
											"Could not load an anonymous Authentication System.",ex);
								}
							}
						}
						
						// The repository is returned even if no user was added; the fallback user
						// is used only when no domain matched.
						loaded_domain = true;
						ret = UserRep;
					} // if
				} // for
			}
		}else{
			NodeLogger.getLogger(getClass()).error("anonymous section missing in portalconfiguration");
		} // if
		if(ret == null){
			ret = createAnonymousUser();
		}
		return ret;
	}

	/**
	 * Do authentication and return the current user.
	 * 
	 * @param request
	 *            Http Request
	 * @param response
	 *            Http Response
	 * @param postSessionVariables
	 *            session variables passed to the default authentication
	 * @return AuthenticatedUser for this request.
	 */
	public AuthenticatedUser getUser(HttpServletRequest request, HttpServletResponse response, HashMap postSessionVariables) {
        // The finally block closes the outer profiler mark on every path, including exceptions
        // that propagate.
        try {
            RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth/getUser", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
    		AuthenticatedUser ret = null;
    		ElbedorUser CurrentUser = null;
    		AuthenticationSystem authSys = null;
    
    		AuthenticationSTRUCT[] auths = this.Authentications;
    		// An empty array skips all work, and getUser returns null rather than a fallback user.
    		if (auths.length > 0) {
    			UserRepository UserRep = new UserRepository();
    			int i;
    			boolean found_default = false;
    			// The loop stops at the first entry marked default; later default entries are
    			// ignored.
    			for (i = 0; i < auths.length && !found_default; i++) {
    				if (auths[i].DefaultID) {
    					try {
    						found_default = true;
    						authSys = AuthenticationManagerFactory.getAuthenticationSystem(auths[i]);
    						if (authSys != null) {
    							authSys.setDatasourceProvider(this.dsprovider);
                                RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth/getUser/checkAuthentication", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
    							// Only the default system receives the post session variables.
    							CurrentUser = authSys.checkAuthentication(request, response, null,postSessionVariables);
                                RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth/getUser/checkAuthentication", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
    							if (CurrentUser != null) {
    								NodeLogger.getLogger(getClass()).debug(
    										"Loaded default userid: "
    												+ CurrentUser.getId());
    								UserRep.addUser(CurrentUser, auths[i].id,auths[i].getMappings());
    							}
    							// The default id is recorded even when checkAuthentication
    							// returned no user.
    							UserRep.setDefault(auths[i].id);
    						} else {
    							NodeLogger.getLogger(getClass()).warn(
    									"Could not initalize the default Authentication System: "
    											+ auths[i].ClassName);
    						}
    					} catch (ClassNotFoundException ex) {
    						NodeLogger.getLogger(getClass()).warn(
    								"Could not load the default Authentication System "
    										+ auths[i].ClassName, ex);
    					} catch (DuplicateUserTypeException ex) {
    						NodeLogger.getLogger(getClass()).warn(
    								"Error initalizing the User Object.", ex);
    					}
    				}
    			}
    			// Secondary systems run only when the repository does not report itself as
    			// anonymous after the default step.
    			if (!UserRep.isAnonymous()) {
    				for (i = 0; i < auths.length; i++) {
    					if (auths[i].DefaultID == false) {
    						try {
    
    							NodeLogger.getLogger(getClass()).debug("Init the Authentication System." + auths[i].id);
    							authSys = AuthenticationManagerFactory.getAuthenticationSystem(auths[i]);
    
                                // check the secondary rule
                                boolean secondaryMatches = authSys == null || authSys.secondaryRuleMatches(UserRep, request);
                                if (!secondaryMatches) {
                                    if (NodeLogger.getLogger(getClass()).isInfoEnabled()) {
                                        NodeLogger.getLogger(getClass()).info("Omitting authentication manager " + auths[i].id + ", because seondary rule does not match");
                                    }
                                } else if (authSys != null) {
    								authSys.setDatasourceProvider(this.dsprovider);
                                    RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth/getUser/createSecondary", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
    								// createSecondary receives the repository, so it can build on
    								// the default user already added.
    								CurrentUser = authSys.createSecondary(UserRep,request, response);
                                    RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth/getUser/createSecondary", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
    								if (CurrentUser != null) {
    									NodeLogger.getLogger(getClass()).debug("Loaded userid: "+ CurrentUser.getId());
    									UserRep.addUser(CurrentUser, auths[i].id,auths[i].getMappings());
    								}
    							} else {
    								NodeLogger.getLogger(getClass()).debug("Could not initalize the Authentication System "
    										+ auths[i].ClassName);
    							}
    						} catch (ClassNotFoundException ex) {
    							NodeLogger.getLogger(getClass()).debug("Could not load the Authentication System "
    											+ auths[i].ClassName, ex);
    						} catch (DuplicateUserTypeException ex) {
    							NodeLogger.getLogger(getClass()).debug("Error initalizing the User Object.", ex);
    						}
    					}
    				}
    			}
    			// The repository is returned as is, even when it is still anonymous.
    			ret = UserRep;
    		}
    		return ret;
        } finally {
            RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth/getUser", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
        }
	}
}
