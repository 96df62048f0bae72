/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage;

/**
 * Error in the configuration of the image processing.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
