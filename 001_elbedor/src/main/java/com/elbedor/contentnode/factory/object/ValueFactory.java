package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Value;

/**
 * Factory of the values of tags.
 */
public class ValueFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public ValueFactory(String configKey) {
		super(configKey);
		provide(Value.class, Value.TYPE_VALUE, "value", Value::new);
	}
}
