package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Part;

/**
 * Factory of the parts of constructs.
 */
public class PartFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public PartFactory(String configKey) {
		super(configKey);
		provide(Part.class, Part.TYPE_PART, "part", Part::new);
	}
}
