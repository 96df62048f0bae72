package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceDefinition;
import com.elbedor.api.lib.datasource.DatasourceHandle;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Handle to a directory server, with the parameters "url" (e.g. ldap://host:389), "binddn",
 * "bindpw" and "basedn".
 */
public class LDAPHandle implements DatasourceHandle {

	/**
	 * name of the handle
	 */
	protected String name;

	/**
	 * parameters
	 */
	protected Map parameters;

	/**
	 * Create a handle
	 * @param name name of the handle
	 */
	public LDAPHandle(String name) {
		this.name = name;
	}

	/**
	 * Initialize the handle with its parameters
	 * @param parameters parameters
	 */
	public void init(Map parameters) {
		this.parameters = parameters;
	}

	/**
	 * Get the base DN of searches
	 * @return base dn
	 */
	public String getBaseDN() {
		Object baseDN = parameters.get("basedn");

		return baseDN != null ? baseDN.toString() : "";
	}

	/**
	 * Open a connection to the directory
	 * @return directory context (to be closed by the caller)
	 * @throws NamingException if the directory cannot be reached
	 */
	public DirContext connect() throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>();

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, String.valueOf(parameters.get("url")));
		if (parameters.get("binddn") != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, parameters.get("binddn").toString());
			env.put(Context.SECURITY_CREDENTIALS, String.valueOf(parameters.get("bindpw")));
		}
		return new InitialDirContext(env);
	}

	/**
	 * Get the definition of the handle: its id is the name of the handle
	 * @return definition
	 */
	public DatasourceDefinition getDatasourceDefinition() {
		return () -> name;
	}

	/**
	 * Connections are opened per search, nothing is held open
	 */
	public void close() {}
}
