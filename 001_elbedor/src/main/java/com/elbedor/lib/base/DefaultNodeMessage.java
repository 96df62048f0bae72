package com.elbedor.lib.base;

import com.elbedor.contentnode.msg.NodeMessage;

import org.apache.log4j.Level;

/**
 * A message that comes out of rendering or processing: a level, a key, a text, a detail and
 * an optional cause.
 */
public class DefaultNodeMessage implements NodeMessage {

	private Level level;

	private String key;

	private String message;

	private String detail;

	private Throwable cause;

	/**
	 * Create a message
	 * @param level level
	 * @param key key (e.g. the source of the message)
	 * @param message message text
	 * @param detail details, may be null
	 * @param cause cause, may be null
	 */
	public DefaultNodeMessage(Level level, String key, String message, String detail, Throwable cause) {
		this.level = level;
		this.key = key;
		this.message = message;
		this.detail = detail;
		this.cause = cause;
	}

	/**
	 * Get the level
	 * @return level
	 */
	public Level getLevel() {
		return level;
	}

	/**
	 * Get the key
	 * @return key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the message text
	 * @return text
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Get the details
	 * @return details or null
	 */
	public String getDetail() {
		return detail;
	}

	/**
	 * Get the cause
	 * @return cause or null
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return level + " " + key + ": " + message + (detail != null ? " (" + detail + ")" : "");
	}
}
