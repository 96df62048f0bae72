package com.elbedor.portalnode.portlet;

import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.portalnode.portal.Portal;
import java.util.Map;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * The portlet request and response currently processed in this thread, for code that is not
 * handed them as parameters.
 */
public class PortletRequestContext {

	private static ThreadLocal<PortletRequestContext> current = new ThreadLocal<PortletRequestContext>();

	private Portal portal;

	private PortletRequest request;

	private PortletResponse response;

	private ElbedorPortlet portlet;

	private Map position;

	/**
	 * Set the current context
	 * @param portal portal
	 * @param request portlet request (may be null)
	 * @param response portlet response (may be null)
	 * @param portlet portlet (may be null)
	 */
	public static void set(Portal portal, PortletRequest request, PortletResponse response, ElbedorPortlet portlet) {
		PortletRequestContext context = new PortletRequestContext();
		context.portal = portal;
		context.request = request;
		context.response = response;
		context.portlet = portlet;
		PortletRequestContext before = current.get();
		context.position = before != null ? before.position : null;
		current.set(context);
	}

	/**
	 * Reset the current context
	 */
	public static void reset() {
		current.remove();
	}

	private static PortletRequestContext get() {
		return current.get();
	}

	/**
	 * @return current portal or null
	 */
	public static Portal getPortal() {
		return get() != null ? get().portal : null;
	}

	/**
	 * @return current portlet request or null
	 */
	public static PortletRequest getPortletRequest() {
		return get() != null ? get().request : null;
	}

	/**
	 * @return current portlet response or null
	 */
	public static PortletResponse getPortletResponse() {
		return get() != null ? get().response : null;
	}

	/**
	 * @return current render request or null
	 */
	public static RenderRequest getRenderRequest() {
		PortletRequest request = getPortletRequest();
		return request instanceof RenderRequest ? (RenderRequest) request : null;
	}

	/**
	 * @return current render response or null
	 */
	public static RenderResponse getRenderResponse() {
		PortletResponse response = getPortletResponse();
		return response instanceof RenderResponse ? (RenderResponse) response : null;
	}

	/**
	 * @return current action request or null
	 */
	public static ActionRequest getActionRequest() {
		PortletRequest request = getPortletRequest();
		return request instanceof ActionRequest ? (ActionRequest) request : null;
	}

	/**
	 * @return current action response or null
	 */
	public static ActionResponse getActionResponse() {
		PortletResponse response = getPortletResponse();
		return response instanceof ActionResponse ? (ActionResponse) response : null;
	}

	/**
	 * @return current portlet or null
	 */
	public static ElbedorPortlet getPortlet() {
		return get() != null ? get().portlet : null;
	}

	/**
	 * @return portlet session of the current request or null
	 */
	public static PortletSession getPortletSession() {
		PortletRequest request = getPortletRequest();
		return request != null ? request.getPortletSession() : null;
	}

	/**
	 * @return position (of a portal page) the current portlet is rendered in, or null
	 */
	public static Map getPosition() {
		return get() != null ? get().position : null;
	}

	/**
	 * Set the position the current portlet is rendered in
	 * @param position position
	 */
	public static void setPosition(Map position) {
		if (get() == null) {
			set(null, null, null, null);
		}
		get().position = position;
	}

	/**
	 * prefix of the customizable properties in the portlet session
	 */
	private final static String CUSTOMIZABLE_PREFIX = "customizable.";

	/**
	 * Get a customizable property: the value set for the current session, else the default
	 * @param name name of the property
	 * @param defaultValue default value
	 * @param clazz class the value must have
	 * @return value
	 */
	public static Object getCustomizableObject(String name, Object defaultValue, Class clazz) {
		PortletSession session = getPortletSession();
		Object value = session != null ? session.getAttribute(CUSTOMIZABLE_PREFIX + name) : null;

		return value != null && (clazz == null || clazz.isInstance(value)) ? value : defaultValue;
	}

	/**
	 * Set a customizable property for the current session; setting the default value removes it
	 * @param name name of the property
	 * @param defaultValue default value
	 * @param value value
	 */
	public static void setCustomizableProperty(String name, Object defaultValue, Object value) {
		PortletSession session = getPortletSession();

		if (session == null) {
			return;
		}
		if (value == null || value.equals(defaultValue)) {
			session.removeAttribute(CUSTOMIZABLE_PREFIX + name);
		} else {
			session.setAttribute(CUSTOMIZABLE_PREFIX + name, value);
		}
	}

	public static String getCustomizableString(String name, String defaultValue) {
		return (String) getCustomizableObject(name, defaultValue, String.class);
	}

	public static Integer getCustomizableInteger(String name, Integer defaultValue) {
		return (Integer) getCustomizableObject(name, defaultValue, Integer.class);
	}

	public static Boolean getCustomizableBooleanSettings(String name, Boolean defaultValue) {
		return (Boolean) getCustomizableObject(name, defaultValue, Boolean.class);
	}

	public static com.elbedor.api.lib.i18n.I18nString getCustomizableI18nString(String name, com.elbedor.api.lib.i18n.I18nString defaultValue) {
		return (com.elbedor.api.lib.i18n.I18nString) getCustomizableObject(name, defaultValue, com.elbedor.api.lib.i18n.I18nString.class);
	}

	public static com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings getCustomizableFormBoolSettings(String name,
			com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings defaultValue) {
		return (com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings) getCustomizableObject(name, defaultValue,
				com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings.class);
	}

	public static com.elbedor.lib.content.ElbedorContentObject getCustomizableContentObject(String name, com.elbedor.lib.content.ElbedorContentObject defaultValue) {
		return (com.elbedor.lib.content.ElbedorContentObject) getCustomizableObject(name, defaultValue, com.elbedor.lib.content.ElbedorContentObject.class);
	}

	/**
	 * @return evaluator of expressions over the base object "portal" (the current portal)
	 */
	public static com.elbedor.api.lib.expressionparser.ExpressionEvaluator getExpressionEvaluator() {
		com.elbedor.api.lib.expressionparser.ExpressionEvaluator evaluator = new com.elbedor.api.lib.expressionparser.ExpressionEvaluator();

		evaluator.setProperty("portal", new com.elbedor.api.lib.resolving.PropertyResolver(getPortal()));
		return evaluator;
	}
}
