package com.elbedor.api.portalnode.action;

import java.util.Map;

/**
 * The results of a pluggable action: result parameters and a feedback message (i18n key).
 */
public interface PluggableActionResponse {

	/**
	 * Set a result parameter
	 * @param key parameter id
	 * @param value value
	 */
	void setParameter(String key, Object value);

	/**
	 * Get a result parameter
	 * @param key parameter id
	 * @return value or null
	 */
	Object getParameter(String key);

	/**
	 * Set the feedback message
	 * @param message feedback message (i18n key)
	 */
	void setFeedbackMessage(String message);

	/**
	 * @return the feedback message or null
	 */
	String getFeedbackMessage();

	/**
	 * Set a parameter of the feedback message
	 * @param name parameter name
	 * @param value parameter value (printed into the message)
	 */
	void setFeedbackMessageParameter(String name, Object value);

	/**
	 * @return map of the feedback message parameters
	 */
	Map getFeedbackParameters();
}
