package com.elbedor.portalnode.portal;

/**
 * Keeps the average of sampled output sizes, to size buffers.
 */
public class SizeCounter {

	private String name;

	private long total = 0;

	private int samples = 0;

	/**
	 * Create an instance
	 * @param name name of the counter
	 */
	public SizeCounter(String name) {
		this.name = name;
	}

	/**
	 * @return initial size for a new buffer (average of the samples, at least 256)
	 */
	public synchronized int getInitialSize() {
		if (samples == 0) {
			return 256;
		}
		return (int) Math.max(256, total / samples);
	}

	/**
	 * Add a sample
	 * @param size size
	 */
	public synchronized void addSample(int size) {
		total += size;
		samples++;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name + ": " + getInitialSize();
	}
}
