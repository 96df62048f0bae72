/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage;

import org.jmage.dispatcher.RequestDispatcher;

/**
 * Gives out request dispatchers.
 */
public class ApplicationContext {
	private static final ApplicationContext CONTEXT = new ApplicationContext();

	public static ApplicationContext getContext() {
		return CONTEXT;
	}

	public RequestDispatcher obtainRequestDispatcher() throws ConfigurationException {
		return new RequestDispatcher();
	}

	public void releaseRequestDispatcher(RequestDispatcher dispatcher) throws ConfigurationException {
	}
}
