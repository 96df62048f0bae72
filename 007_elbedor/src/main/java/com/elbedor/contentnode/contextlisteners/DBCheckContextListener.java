/*
 * At web application startup, gets the "nodedb" handle from the default node configuration and
 * runs the rolled-back mapped id sequence check; shutdown does nothing.
 */
package com.elbedor.contentnode.contextlisteners;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.servlets.UdateChecker;
import com.elbedor.lib.datasource.SQLHandle;

import java.sql.SQLException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class DBCheckContextListener implements ServletContextListener {
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		SQLHandle nodeSQLHandle = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig().getSQLHandle("nodedb", true);
		try {
			UdateChecker.checkRolledBackMappedIdSequence(nodeSQLHandle.getDBHandle());
		} catch (SQLException e) {
			// The listener method cannot declare SQLException, so the failure is wrapped and
			// escapes initialization unchecked.
			throw new RuntimeException(e);
		}
	}
}
