package com.elbedor.contentnode.etc;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date of the content server, stored as unix timestamp (seconds).
 */
public class ContentNodeDate {

	/**
	 * Timestamp in seconds
	 */
	private int timestamp;

	/**
	 * Create a date
	 * @param timestamp unix timestamp in seconds
	 */
	public ContentNodeDate(int timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Get the timestamp
	 * @return unix timestamp in seconds
	 */
	public int getIntTimestamp() {
		return timestamp;
	}

	/**
	 * Get the timestamp
	 * @return unix timestamp in seconds
	 */
	public int getTimestamp() {
		return timestamp;
	}

	/**
	 * Format the date as "yyyy-MM-dd HH:mm:ss"
	 */
	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp * 1000L));
	}
}
