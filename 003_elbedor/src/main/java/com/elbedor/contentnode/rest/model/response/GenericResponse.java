package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of all REST responses: holds the response info.
 */
public class GenericResponse implements Serializable {
	private static final long serialVersionUID = 2543218950446217734L;

	private ResponseInfo responseInfo;

	private List<Message> messages;

	/**
	 * Create an empty response
	 */
	public GenericResponse() {
	}

	/**
	 * Create a response with a message and response info
	 * @param message message, may be null
	 * @param responseInfo response info
	 */
	public GenericResponse(Message message, ResponseInfo responseInfo) {
		this.responseInfo = responseInfo;
		if (message != null) {
			addMessage(message);
		}
	}

	/**
	 * Get the messages
	 * @return messages, may be null
	 */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Set the messages
	 * @param messages messages
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	/**
	 * Add a message
	 * @param message message
	 */
	public void addMessage(Message message) {
		if (messages == null) {
			messages = new ArrayList<>();
		}
		messages.add(message);
	}

	/**
	 * Get the response info
	 * @return response info
	 */
	public ResponseInfo getResponseInfo() {
		return responseInfo;
	}

	/**
	 * Set the response info
	 * @param responseInfo response info
	 */
	public void setResponseInfo(ResponseInfo responseInfo) {
		this.responseInfo = responseInfo;
	}
}
