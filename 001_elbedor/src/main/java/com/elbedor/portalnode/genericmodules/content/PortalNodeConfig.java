/*
 * Supplies a node configuration whose JDBC connections come from JNDI under
 * java:/comp/env/jdbc/<keyname>/<name>. When a lookup fails, it falls back to a configured default
 * connection name. Datasources come from the portlet context, and the default preferences are
 * built from the key name and can be replaced later. Several members return null or empty
 * collections rather than real values.
 */
package com.elbedor.portalnode.genericmodules.content;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.log.NodeLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.quartz.Scheduler;

/**
 * Node configuration fetching connections via JNDI and datasources from the portlet context.
 */
public class PortalNodeConfig implements NodeConfig {

	/**
	 * This one object is returned both as the default preferences and for every user id.
	 */
	private NodePreferences defPrefs;
	/**
	 * The key name picks the built-in preferences and is also a segment of every JNDI path.
	 */
	private String keyname;
	/**
	 * This is the connection name used when a lookup fails; null turns the fallback off.
	 */
	private String defaultConnection;
	private ElbedorPortletContext context;

	public PortalNodeConfig(String keyname,String defaultConnection,ElbedorPortletContext context) {
		this.keyname = keyname;
		this.defaultConnection = defaultConnection;
		this.context = context;
		this.defPrefs = initDefaultPreferences(keyname);
	}

	/**
	 * Only filepath and tagprefix are set. For example, an unknown key "abc" gives filepath
	 * "/Node/node" and tagprefix "node".
	 */
	private NodePreferences initDefaultPreferences(String keyname) {
		Map props = new HashMap(12);

		if ("brz".equals(keyname)) {
			props.put("filepath", "/Node/node_brz");
			props.put("tagprefix", "node");
		} else if ("telekom".equals(keyname)) {
			props.put("filepath", "/Node/node_telekom");
			props.put("tagprefix", "red");
		} else if ("elbedor".equals(keyname)) {
			props.put("filepath", "/Node/node_elbedor");
			props.put("tagprefix", "node");
		} else {
			props.put("filepath", "/Node/node");
			props.put("tagprefix", "node");
		}

		// With null defaults, PortalNodePreferences.getFeature returns true for every feature
		// name.
		return new PortalNodePreferences(null, props);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getConnection(java.lang.String)
	 */
	public Connection getConnection(String name) {
		// The two-argument version ignores the pool flag, so this call behaves the same as that
		// one.
		return getConnection(name, true);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getConnection(java.lang.String, boolean)
	 */
	public Connection getConnection(String name, boolean useConnectionPool) {
		Connection connection = null;
		// The fallback applies only when a default exists and differs from the requested name,
		// which limits recursion to one level. With default "main", asking for "archive" gives
		// true and asking for "main" gives false.
		boolean doFallback = defaultConnection != null ? !defaultConnection.equals(name) : false;
		NodeLogger logger =NodeLogger.getNodeLogger(getClass()); 
		try {
			// look up the datasource via JNDI
			StringBuffer jndiPath = new StringBuffer("java:/comp/env/jdbc/");
			// For example, keyname "k" and name "archive" give "java:/comp/env/jdbc/k/archive".
			jndiPath.append(keyname);
			jndiPath.append("/");
			jndiPath.append(name);
			InitialContext cxt = new InitialContext();
			DataSource ds = (DataSource) cxt.lookup(jndiPath.toString());
			connection = ds.getConnection();
			// The metadata is read only at debug level, so normal lookups make no extra calls.
			if(logger.isDebugEnabled() && connection != null){
				logger.debug("fetched connection to url "+connection.getMetaData().getURL()+", using Driver "+connection.getMetaData().getDriverName()+" "+connection.getMetaData().getDriverVersion());
			}
		} catch (SQLException e) {
			// Logs at error level only when no fallback follows; otherwise debug is enough,
			// because the default connection is tried next.
			if (!doFallback) {
				NodeLogger.getLogger(getClass()).error("Could not create a new connection for [" + name + "].", e);
			} else {
				NodeLogger.getLogger(getClass()).debug("Could not create a new connection for [" + name + "].", e);
			}
		} catch (NamingException e) {
			if (!doFallback) {
				NodeLogger.getLogger(getClass()).error("Could not create a new connection for [" + name + "].", e);
			} else {
				NodeLogger.getLogger(getClass()).debug("Could not create a new connection for [" + name + "].", e);
			}
		} finally {
			// This runs after a caught lookup failure and also when the datasource returned null.
			// The recursive call asks for the default name, so its own doFallback is false.
			if (connection == null && doFallback) {
				connection = getConnection(defaultConnection);
			}
		}
		// This is null when both the named lookup and the fallback failed.
		return connection;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#returnConnection(java.sql.Connection)
	 */
	public void returnConnection(Connection connection) {
		// A null connection is ignored, and a failing close is only logged as a warning.
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				NodeLogger.getLogger(getClass()).warn(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getSQLHandle(java.lang.String, boolean)
	 */
	public SQLHandle getSQLHandle(String name, boolean useConnectionPool) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getDatasource(java.lang.String)
	 */
	public Datasource getDatasource(String name) {
		// The name goes straight to the portlet context, with no key name prefix.
		return context.getDatasource(name);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getDatasource(java.lang.String, boolean)
	 */
	public Datasource getDatasource(String name, boolean useConnectionPool) {
		// The pool flag is ignored; this matches the one-argument version.
		return context.getDatasource(name);
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getDefaultPreferences()
	 */
	public NodePreferences getDefaultPreferences() {
		return defPrefs;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getUserPreferences(int)
	 */
	public NodePreferences getUserPreferences(int userId) {
		// The userId is not used.
		return defPrefs;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#overwriteDefaultPreferences(com.elbedor.lib.etc.NodePreferences)
	 */
	public void overwriteDefaultPreferences(NodePreferences nodePreferences) {
		// Later calls to getDefaultPreferences and getUserPreferences return the new object.
		defPrefs = nodePreferences;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getContentMapKeys()
	 */
	public List getContentMapKeys() {
		// Returns an immutable, shared empty list.
		return Collections.EMPTY_LIST;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getContentMaps()
	 */
	public Collection getContentMaps() {
		return Collections.EMPTY_LIST;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#close()
	 */
	public void close() throws NodeException {

	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getPersistentScheduler()
	 */
	public Scheduler getPersistentScheduler() throws NodeException {
		//currently unsupported
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbedor.lib.etc.NodeConfig#getConfigKey()
	 */
	public String getConfigKey() {
		return null;
	}
}
