package com.elbedor.lib.etc;

import java.util.Properties;

/**
 * Node configuration over a set of properties, registered under a key with
 * {@link NodeConfigManager#loadConfiguration(String, NodeConfig)}
 */
public class PropertyNodeConfig extends NodeConfigManager.PropertiesNodeConfig {

	/**
	 * Create a configuration (its key is set when it is registered)
	 * @param properties configuration properties
	 */
	public PropertyNodeConfig(Properties properties) {
		super(null, properties);
	}

	/**
	 * Set the key the configuration is registered under
	 * @param key configuration key
	 */
	protected void setConfigKey(String key) {
		this.key = key;
	}
}
