package com.elbedor.contentnode.factory;

/**
 * Restores the wastebin handling of the thread that was set before {@link Wastebin#set()}, when closed
 */
public class WastebinFilter implements AutoCloseable {

	/**
	 * Handling set before
	 */
	private Wastebin previous;

	/**
	 * Create the filter
	 * @param previous handling set before
	 */
	WastebinFilter(Wastebin previous) {
		this.previous = previous;
	}

	@Override
	public void close() {
		Wastebin.restore(previous);
	}
}
