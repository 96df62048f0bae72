package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Construct;

/**
 * Factory of constructs (tag types).
 */
public class ConstructFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public ConstructFactory(String configKey) {
		super(configKey);
		provide(Construct.class, Construct.TYPE_CONSTRUCT, "construct", Construct::new);
	}
}
