package com.elbedor.api.portalnode.action;

import com.elbedor.lib.log.NodeLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortletRequest;

/**
 * Invokes pluggable actions from code (without a view): creates request and response objects
 * and runs an action given by class name.
 */
public final class PluggableActionInvoker {

	/**
	 * package searched for action classes given by simple name
	 */
	public final static String DEFAULT_ACTION_PACKAGE = "com.elbedor.portalnode.genericmodules.object.actions";

	private final static NodeLogger logger = NodeLogger.getNodeLogger(PluggableActionInvoker.class);

	private PluggableActionInvoker() {
	}

	/**
	 * @return a new, empty request object
	 */
	public static PluggableActionRequest createRequestObject() {
		return new SimpleRequest(null);
	}

	/**
	 * @return a new, empty response object
	 */
	public static PluggableActionResponse createResponseObject() {
		return new SimpleResponse();
	}

	/**
	 * Invoke the action with the given class name (or simple name of a class in the default
	 * action package) without context
	 * @param actionName class name of the action
	 * @param request request
	 * @param response response
	 * @return true if the action succeeded, false if not (or could not be created)
	 */
	public static boolean invokeAction(String actionName, PluggableActionRequest request, PluggableActionResponse response) {
		Class actionClass = null;

		try {
			actionClass = Class.forName(actionName);
		} catch (ClassNotFoundException e) {
			try {
				actionClass = Class.forName(DEFAULT_ACTION_PACKAGE + "." + actionName);
			} catch (ClassNotFoundException e1) {
				logger.error("could not find action class {" + actionName + "}");
				return false;
			}
		}
		if (!PluggableAction.class.isAssignableFrom(actionClass)) {
			logger.error("class {" + actionName + "} does not implement PluggableAction");
			return false;
		}
		try {
			PluggableAction action = (PluggableAction) actionClass.getDeclaredConstructor().newInstance();

			action.init(null);
			return action.processAction(request, response);
		} catch (Exception e) {
			logger.error("error while invoking action {" + actionName + "}", e);
			return false;
		}
	}

	/**
	 * Request backed by a map
	 */
	public static class SimpleRequest implements PluggableActionRequest {
		private Map parameters = new HashMap();

		private PortletRequest portletRequest;

		/**
		 * Create an instance
		 * @param portletRequest portlet request (may be null)
		 */
		public SimpleRequest(PortletRequest portletRequest) {
			this.portletRequest = portletRequest;
		}

		public Object getParameter(String key) {
			return parameters.get(key);
		}

		public Set getParameterNames() {
			return Collections.unmodifiableSet(parameters.keySet());
		}

		public boolean isParameterSet(String key) {
			return parameters.get(key) != null;
		}

		public boolean isParameterRequired(String key) {
			return false;
		}

		public boolean isConsistent() {
			return true;
		}

		public void setParameter(String key, Object value) {
			parameters.put(key, value);
		}

		public void unsetParameter(String key) {
			parameters.remove(key);
		}

		public PortletRequest getPortletRequest() {
			return portletRequest;
		}
	}

	/**
	 * Response backed by maps
	 */
	public static class SimpleResponse implements PluggableActionResponse {
		private Map parameters = new HashMap();

		private String feedbackMessage;

		private Map feedbackParameters = new HashMap();

		public void setParameter(String key, Object value) {
			parameters.put(key, value);
		}

		public Object getParameter(String key) {
			return parameters.get(key);
		}

		public void setFeedbackMessage(String message) {
			feedbackMessage = message;
		}

		public String getFeedbackMessage() {
			return feedbackMessage;
		}

		public void setFeedbackMessageParameter(String name, Object value) {
			feedbackParameters.put(name, value);
		}

		public Map getFeedbackParameters() {
			return feedbackParameters;
		}
	}
}
