package com.elbedor.api.lib.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checked base exception of the whole product. Besides the message, it may carry further messages
 * that are shown to the user.
 */
public class NodeException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Messages shown to the user
	 */
	protected List<String> messages = new ArrayList<>();

	public NodeException() {
		super();
	}

	public NodeException(String message) {
		super(message);
	}

	public NodeException(Throwable cause) {
		super(cause);
	}

	public NodeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Get the messages of this exception: the added ones, or the message itself when none were added
	 * @return list of messages
	 */
	public List<String> getMessages() {
		if (messages.isEmpty() && getMessage() != null) {
			return Collections.singletonList(getMessage());
		}
		return messages;
	}

	/**
	 * Set the messages of this exception
	 * @param messages messages
	 */
	public void setMessages(List<String> messages) {
		this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
	}
}
