package com.elbedor.lib.render;

import com.elbedor.lib.base.DefaultNodeMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Outcome of a render run: the return code, the messages and the parameters (lists of values
 * by name) collected while rendering.
 */
public class RenderResult {

	/**
	 * Return code of a successful render run
	 */
	public final static String RETURN_OK = "OK";

	/**
	 * Return code of a render run with errors
	 */
	public final static String RETURN_ERROR = "ERROR";

	/**
	 * Return code
	 */
	private String returnCode = RETURN_OK;

	/**
	 * Messages
	 */
	private List<DefaultNodeMessage> messages = new ArrayList<DefaultNodeMessage>();

	/**
	 * Parameters: name to list of values
	 */
	private Map<String, List<Object>> parameters = new LinkedHashMap<String, List<Object>>();

	/**
	 * Get the return code
	 * @return "OK" or "ERROR"
	 */
	public String getReturnCode() {
		return returnCode;
	}

	/**
	 * Get the parameters
	 * @return map of parameter names to the lists of their values
	 */
	public Map<String, List<Object>> getParameters() {
		return parameters;
	}

	/**
	 * Add a value to the parameter of the given name
	 * @param name parameter name
	 * @param value value
	 */
	public void addParameter(String name, Object value) {
		parameters.computeIfAbsent(name, k -> new ArrayList<Object>()).add(value);
	}

	/**
	 * Get the messages
	 * @return messages
	 */
	public List<DefaultNodeMessage> getMessages() {
		return messages;
	}

	/**
	 * Add a message. A message of level ERROR sets the return code to "ERROR".
	 * @param message message
	 */
	public void addMessage(DefaultNodeMessage message) {
		messages.add(message);
		if (Level.ERROR.equals(message.getLevel())) {
			returnCode = RETURN_ERROR;
		}
	}

	/**
	 * Add an error message
	 * @param source class where the error happened
	 * @param message message text
	 * @param cause cause, may be null
	 */
	public void error(Class<?> source, String message, Throwable cause) {
		addMessage(new DefaultNodeMessage(Level.ERROR, source.getName(), message, cause != null ? cause.getMessage() : null, cause));
	}
}
