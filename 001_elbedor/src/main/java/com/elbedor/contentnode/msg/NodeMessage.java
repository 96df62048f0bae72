package com.elbedor.contentnode.msg;

import org.apache.log4j.Level;

/**
 * A message of a run of the content server (e.g. of a publish run), with its level
 */
public interface NodeMessage {

	/**
	 * Get the level
	 * @return level
	 */
	Level getLevel();

	/**
	 * Get the message text
	 * @return message
	 */
	String getMessage();

	/**
	 * Get details
	 * @return details or null
	 */
	String getDetail();
}
