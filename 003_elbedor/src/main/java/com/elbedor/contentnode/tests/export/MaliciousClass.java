package com.elbedor.contentnode.tests.export;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dummy class that does nothing, except incrementing a counter when it is instantiated during deserialization
 */
public class MaliciousClass implements Serializable {

	private static final long serialVersionUID = -5261590439619466904L;

	/**
	 * Counter for deserialized instances
	 */
	private final static AtomicInteger counter = new AtomicInteger();

	/**
	 * Reset the counter to 0
	 */
	public static void resetCounter() {
		counter.set(0);
	}

	/**
	 * Get the current counter
	 * @return current counter
	 */
	public static int getCount() {
		return counter.get();
	}

	/**
	 * Do nothing, except incrementing the counter
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// ObjectInputStream calls readObject only when an instance is actually deserialized, so
		// any count above zero proves that some reader turned the stream back into an object.
		counter.incrementAndGet();
	}
}
