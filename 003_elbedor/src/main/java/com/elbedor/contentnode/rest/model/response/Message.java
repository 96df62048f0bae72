package com.elbedor.contentnode.rest.model.response;

import java.io.Serializable;

/**
 * A message of a REST response, with its type and text.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = -4829161932620743155L;

	/**
	 * Types of messages
	 */
	public enum Type {
		CRITICAL, WARNING, INFO, SUCCESS, NEUTRAL
	}

	private Type type;

	private String message;

	private long timestamp = System.currentTimeMillis();

	/**
	 * Create an empty message
	 */
	public Message() {
	}

	/**
	 * Create a message
	 * @param type type
	 * @param message text
	 */
	public Message(Type type, String message) {
		this.type = type;
		this.message = message;
	}

	/**
	 * Get the type
	 * @return type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Set the type
	 * @param type type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Get the text
	 * @return text
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Set the text
	 * @param message text
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Get the creation time in milliseconds
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the creation time in milliseconds
	 * @param timestamp timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
