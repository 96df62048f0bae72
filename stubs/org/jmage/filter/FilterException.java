/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage.filter;

import org.jmage.JmageException;

/**
 * Error of a filter.
 */
public class FilterException extends JmageException {
	private static final long serialVersionUID = 1L;

	public FilterException(String message) {
		super(message);
	}
}
