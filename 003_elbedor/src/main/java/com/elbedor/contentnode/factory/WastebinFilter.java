package com.elbedor.contentnode.factory;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.object.Node;

/**
 * Restores the wastebin handling of the thread that was set before {@link Wastebin#set()}, when closed
 */
public class WastebinFilter implements AutoCloseable {

	/**
	 * Handling set before
	 */
	private Wastebin previous;

	/**
	 * Set the wastebin mode until the filter is closed
	 * @param wastebin wastebin mode
	 */
	public WastebinFilter(Wastebin wastebin) {
		this.previous = Wastebin.get();
		Wastebin.restore(wastebin);
	}

	/**
	 * Get a filter for loading objects of the node: with wastebin true, deleted objects (in the wastebin) are loaded too, else
	 * they are excluded. Deleted objects stay in the wastebin only while the wastebin feature is activated.
	 * @param wastebin true to include the deleted objects
	 * @param node node whose objects are loaded (the wastebin handling is the same for all nodes)
	 * @return filter, which restores the handling set before when closed
	 */
	public static WastebinFilter get(boolean wastebin, Node node) {
		return (wastebin && Feature.WASTEBIN.isActivated() ? Wastebin.INCLUDE : Wastebin.EXCLUDE).set();
	}

	@Override
	public void close() {
		Wastebin.restore(previous);
	}
}
