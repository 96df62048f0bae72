package com.elbedor.contentnode.etc;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

/**
 * Sets a property of the node preferences until it is closed; closing restores the previous value:
 * <pre>
 * try (PropertyTrx pTrx = new PropertyTrx("name", "value")) {
 *     ...
 * }
 * </pre>
 */
public class PropertyTrx implements AutoCloseable {

	/**
	 * Property name
	 */
	protected String name;

	/**
	 * Value before, null if it was not set
	 */
	protected String previous;

	/**
	 * Set the property
	 * @param name property name
	 * @param value value
	 */
	public PropertyTrx(String name, String value) {
		NodePreferences preferences = NodeConfigRuntimeConfiguration.getPreferences();

		this.name = name;
		this.previous = preferences.getProperty(name);
		preferences.setProperty(name, value);
	}

	@Override
	public void close() {
		NodePreferences preferences = NodeConfigRuntimeConfiguration.getPreferences();

		if (previous == null) {
			preferences.unsetProperty(name);
		} else {
			preferences.setProperty(name, previous);
		}
	}
}
