package com.elbedor.contentnode.servlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccessControl {
	protected com.elbedor.contentnode.security.AccessControl cnAcessControl;
	
	public AccessControl(String servletConfigKey) {
		cnAcessControl = new com.elbedor.contentnode.security.AccessControl(servletConfigKey);
	}
	
	public boolean verifyAccess(HttpServletRequest req, HttpServletResponse res) {
		return cnAcessControl.verifyAccess(req, res);
	}
	
	
}
