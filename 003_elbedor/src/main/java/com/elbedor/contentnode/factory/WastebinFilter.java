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
	 * Set the wastebin mode until the filter is closed
	 * @param wastebin wastebin mode
	 */
	public WastebinFilter(Wastebin wastebin) {
		this.previous = Wastebin.get();
		Wastebin.restore(wastebin);
	}

	@Override
	public void close() {
		Wastebin.restore(previous);
	}
}
