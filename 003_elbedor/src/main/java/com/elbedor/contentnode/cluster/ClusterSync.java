package com.elbedor.contentnode.cluster;

/**
 * Per thread gate, that prevents changes caused by a cluster message from being sent to the
 * cluster again: while a {@link Trx} of {@link #get()} is open, {@link #allow()} is false.
 */
public class ClusterSync {

	/**
	 * Depth of the open Trx instances of the thread
	 */
	private ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

	/**
	 * Check whether sending messages is allowed in the thread
	 * @return true when allowed
	 */
	public boolean allow() {
		return depth.get() == 0;
	}

	/**
	 * Disallow sending messages in the thread until the returned Trx is closed
	 * @return Trx instance
	 */
	public Trx get() {
		depth.set(depth.get() + 1);
		return new Trx();
	}

	/**
	 * AutoCloseable that allows sending messages again when closed
	 */
	public class Trx implements AutoCloseable {
		@Override
		public void close() {
			depth.set(depth.get() - 1);
		}
	}
}
