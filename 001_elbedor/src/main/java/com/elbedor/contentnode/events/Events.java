package com.elbedor.contentnode.events;

/**
 * Event bits of the changes that objects go through, as stored in the dirt queue
 */
public final class Events {

	/**
	 * Object created
	 */
	public final static int CREATE = 1;

	/**
	 * Object (or some of its properties) changed
	 */
	public final static int UPDATE = 2;

	/**
	 * Object deleted
	 */
	public final static int DELETE = 4;

	/**
	 * Object moved (the property holds the id of the node it was moved from)
	 */
	public final static int MOVE = 8;

	/**
	 * Maintenance action on objects of a type (dirt or delay them)
	 */
	public final static int MAINTENANCE = 128;

	/**
	 * Maintenance action on a content repository (properties: content repository id, true to repair)
	 */
	public final static int CR_MAINTENANCE = 16384;

	/**
	 * Online status of a page changed
	 */
	public final static int ONLINE = 131072;

	/**
	 * A publish run
	 */
	public final static int PUBLISH = 1048576;

	private Events() {
	}

	/**
	 * Check whether an event mask contains the event
	 * @param eventMask event mask
	 * @param event event bit
	 * @return true if it does
	 */
	public static boolean isEvent(int eventMask, int event) {
		return (eventMask & event) != 0;
	}
}
