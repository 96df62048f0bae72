package com.elbedor.api.portalnode.event;

/**
 * Thrown when an event is distributed while the event broker is locked.
 */
public class NoEventsAllowedException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 */
	public NoEventsAllowedException() {
		super("No events allowed at the moment");
	}
}
