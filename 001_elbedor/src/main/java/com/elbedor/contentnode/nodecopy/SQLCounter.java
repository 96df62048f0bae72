package com.elbedor.contentnode.nodecopy;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender counting the SQL statements logged to the logger it is added to.
 */
public class SQLCounter extends AppenderSkeleton {

	protected int count;

	/**
	 * Reset the counter
	 */
	public void reset() {
		count = 0;
	}

	protected void append(LoggingEvent event) {
		count++;
	}

	public void close() {
	}

	public boolean requiresLayout() {
		return false;
	}

	public String toString() {
		return "SQL statements: " + count;
	}
}
