/*
 * Wraps the security AccessControl so servlets can check access per request, passing the servlet
 * config key and optional properties through and returning its verdict unchanged.
 */
package com.elbedor.contentnode.servlets;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccessControl {
	protected com.elbedor.contentnode.security.AccessControl cnAcessControl;
	
	public AccessControl(String servletConfigKey) {
		cnAcessControl = new com.elbedor.contentnode.security.AccessControl(servletConfigKey);
	}
	
	public AccessControl(String servletConfigKey, Properties configurationProperties) {
		cnAcessControl = new com.elbedor.contentnode.security.AccessControl(servletConfigKey, configurationProperties);
	}

	/**
	 * Returns the delegate's result directly; when it is false, callers in this package return
	 * without writing anything more.
	 */
	public boolean verifyAccess(HttpServletRequest req, HttpServletResponse res) {
		return cnAcessControl.verifyAccess(req, res);
	}
	
	
}
