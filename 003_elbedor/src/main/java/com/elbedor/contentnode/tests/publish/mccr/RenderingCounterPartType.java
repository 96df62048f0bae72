package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.TextPartType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part type of the rendering tests: rendering a value of it gives its class name and counts the
 * renderings (over all instances), so that the tests can check how often tags were rendered
 */
public class RenderingCounterPartType extends TextPartType {

	/**
	 * Number of renderings since the last reset
	 */
	private final static AtomicInteger RENDERING_COUNTER = new AtomicInteger();

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public RenderingCounterPartType(Value value) {
		super(value);
	}

	/**
	 * Render the value: count the rendering
	 * @return "RenderingCounterPartType"
	 */
	public String render() {
		RENDERING_COUNTER.incrementAndGet();
		return RenderingCounterPartType.class.getSimpleName();
	}

	/**
	 * Get the number of renderings since the last reset
	 * @return number
	 */
	public static int getRenderingCounter() {
		return RENDERING_COUNTER.get();
	}

	/**
	 * Reset the number of renderings
	 */
	public static void resetRenderingCounter() {
		RENDERING_COUNTER.set(0);
	}
}
