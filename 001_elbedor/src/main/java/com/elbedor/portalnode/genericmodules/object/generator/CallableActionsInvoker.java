package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.plugin.ViewPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.CallableActionsImpl;
import com.elbedor.portalnode.portal.ElbedorPortletPreferences;
import com.elbedor.portalnode.portal.ElbedorPortletRequest;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletConfiguration;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collections;
import java.util.Iterator;

import javax.portlet.ClientDataRequest;
import javax.portlet.PortletRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Class representing a callable actions.
 */
public class CallableActionsInvoker extends CallableActionsImpl {
	/**
	 * Logger
	 */
	private static final NodeLogger logger = NodeLogger.getNodeLogger(CallableActionsInvoker.class);

	/**
	 * The view, which contains this
	 */
	protected View view;

	/**
	 * Set view
	 * @param view view
	 */
	public void setView(View view) {
		// invoke(String, ClientDataRequest, ResourceResponse) builds its context from this view,
		// so the view must be set before that call.
		this.view = view;
	}

	/**
	 * Get the action with the given id. If no action with the requested id is found, null will be returned.
	 * @param id The id of the callable action
	 * @return The requested action or null
	 */
	public CallableActionInvoker getAction(String id) {
		CallableActionInvoker callableAction = null;
		Iterator iterator = this.getActionCollection().iterator();

		while (iterator.hasNext()) {
			// Every element is cast to CallableActionInvoker. Only the first action with a
			// matching id is returned, so later duplicates are unreachable.
			CallableActionInvoker action = (CallableActionInvoker) iterator.next();

			if (id.equals(action.getId())) {
				callableAction = action;
				break;
			}
		}
		return callableAction;
	}

	/**
	 * Invoke the action with the given action id.
	 * @param id The id of the action, that should be invoked.
	 * @param request The current client data request
	 * @param response The current resource response
	 */
	public void invoke(String id, ClientDataRequest request, ResourceResponse response) {
		// Each of these checks returns silently, leaving the resource response empty.
		if (id == null) {
			return;
		}

		if (!isSetActionCollection()) {
			return;
		}
		CallableActionInvoker action = getAction(id);

		if (action == null) {
			return;
		}

		if (!CallableActionInvoker.class.isAssignableFrom(action.getClass())) {
			return;
		}
		// The context uses the module of the view and the portlet request currently held by
		// PortletRequestContext.
		GenericPluggableActionContext context = new GenericPluggableActionContext(view.getModule(), view, null, null,
			PortletRequestContext.getPortletRequest());

		action.invoke(context, request, response);
	}

	/**
	 * Invoke the callable action specified by the module ID, view ID and callableaction ID
	 * @param moduleId module ID
	 * @param viewId view ID
	 * @param callableActionId callableaction ID
	 * @return true when the action was invoked successfully, false if not
	 */
	public static boolean invoke(String moduleId, String viewId, String callableActionId) {
		// This entry point works without a live portlet request by emulating one. Any exception,
		// including a failed cast of the resolved property, results in false.
		try {
			Portal portal = Portal.getCurrentPortal();
			HttpServletRequest request = portal.getRequest();

			//Get portlet
			ElbedorPortlet portlet = portal.getPortlet(moduleId);

			//Get callable action
			CallableActionInvoker invoker = (CallableActionInvoker) portal
					.resolveProperty("portal.modules." + moduleId + ".plugins." + viewId + ".callableactions." + callableActionId);

			//Load portlet again
			ElbedorPortlet resolvedPortlet = portal.getPortlet(moduleId);

			//Get view
			View myView = null;
			if (resolvedPortlet == null) {
				logger.error("Unable to resolve portlet {" + moduleId + "} while invoking CallableAction(moduleId: '" + moduleId
						+ "', viewId: '" + viewId + "', callableActionId: '" + callableActionId + "')");
				return false;
			}

			// The portlet must have a plugin registered as "viewplugin" that is a ViewPlugin.
			// Otherwise false is returned.
			ElbedorPlugin plugin = resolvedPortlet.getPlugin("viewplugin");

			if (!(plugin instanceof ViewPlugin)) {
				logger.error("Unable to resolve ViewPlugin of portlet {" + resolvedPortlet + "}");
				return false;
			}
			ViewPlugin viewPlugin = (ViewPlugin) plugin;

			myView = ((Views) viewPlugin.getProperty("views")).getViewById(viewId);
			if (myView == null) {
				logger.error("Unable to resolve view {" + viewId + "} while invoking CallableAction(moduleId: '" + moduleId + "', viewId: '"
						+ viewId + "', callableActionId: '" + callableActionId + "')");
				return false;
			}

			if (invoker == null) {
				logger.error("Unable to resolve callableaction {" + callableActionId + "} while invoking CallableAction(moduleId: '"
						+ moduleId + "', viewId: '" + viewId + "', callableActionId: '" + callableActionId + "')");
				return false;
			}

			PortletApplication portletApplication = portal.getPortletApplication(portlet);
			PortletConfiguration portletConfiguration = portal.getPortletConfiguration(portlet.getFullModuleType());
			ElbedorPortletContext portletContext = (ElbedorPortletContext) portlet.getPortletContext();

			//Emulate a portlet request
			PortletRequest portletRequest = new ElbedorPortletRequest(moduleId, portletContext, request, new ElbedorPortletPreferences(request
					.getSession(), moduleId, portletConfiguration, portletApplication.getPortletApplicationClassLoader(), true),
					Collections.EMPTY_MAP, portal.getPublicRenderParameters(moduleId), portal.getPortalContext(), portletApplication
							.getContextPath(), portletApplication, portlet.getModuleType());

			// The emulated request is installed so that code reading PortletRequestContext sees
			// it. The finally block resets it, so it never outlives this call.
			PortletRequestContext.set(portal, portletRequest, null, portlet);
			try {
				GenericPluggableActionContext ctx = new GenericPluggableActionContext(portlet, myView, null, null,
						PortletRequestContext.getPortletRequest());

				// The result is the boolean returned by the action sequence.
				return invoker.invoke(ctx);
			} finally {
				PortletRequestContext.reset();
			}
		} catch (Exception e) {
			logger.error("Error while invoking callable action: moduleId {" + moduleId + "}, viewId {" + viewId + "} callableActionId {"
					+ callableActionId + "}", e);
			return false;
		}
	}
}
