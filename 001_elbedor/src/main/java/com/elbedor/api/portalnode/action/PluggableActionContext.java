package com.elbedor.api.portalnode.action;

import com.elbedor.api.lib.resolving.PropertySetter;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;

import java.util.Map;

import javax.portlet.PortletRequest;

/**
 * The context in which pluggable actions run.
 */
public interface PluggableActionContext {

	/**
	 * @return the module that invokes the action (may be null)
	 */
	ElbedorPortlet getModule();

	/**
	 * @return the current portlet request (may be null)
	 */
	PortletRequest getPortletRequest();

	/**
	 * @return resolver of the responses of the actions processed so far (by action id)
	 */
	Resolvable getActionResolver();

	/**
	 * Add additional data
	 * @param key key of the data
	 * @param object data
	 */
	void addAdditionalActionData(String key, Object object);

	/**
	 * @return resolver of the additional data
	 */
	Resolvable getAdditionalDataResolver();

	/**
	 * @return map of the base objects (view, portal, actions, data, ...) by name
	 */
	Map getBaseObjects();

	/**
	 * @return resolver/setter of paths over the base objects
	 */
	PropertySetter getContextPropertySetter();
}
