package com.elbedor.contentnode.factory;

/**
 * Handling of objects in the wastebin (deleted objects) when objects are loaded in the thread:
 * include them, exclude them or only them. Threads exclude them, unless they set another handling.
 */
public enum Wastebin {
	INCLUDE, EXCLUDE, ONLY;

	/**
	 * Handling of the thread
	 */
	private static ThreadLocal<Wastebin> current = ThreadLocal.withInitial(() -> EXCLUDE);

	/**
	 * Set this handling for the thread until the returned filter is closed
	 * @return filter, which restores the handling set before when closed
	 */
	public WastebinFilter set() {
		return new WastebinFilter(this);
	}

	/**
	 * Get the handling of the thread
	 * @return handling
	 */
	public static Wastebin get() {
		return current.get();
	}

	/**
	 * Restore a handling
	 * @param wastebin handling
	 */
	static void restore(Wastebin wastebin) {
		current.set(wastebin);
	}
}
