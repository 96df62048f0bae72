/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage;

/**
 * Error while processing an image request.
 */
public class JmageException extends Exception {
	private static final long serialVersionUID = 1L;

	public JmageException(String message) {
		super(message);
	}

	public JmageException(String message, Throwable cause) {
		super(message, cause);
	}
}
