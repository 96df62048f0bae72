package com.elbedor.contentnode.runtime;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.etc.NodePreferences;

/**
 * Runtime configuration that also serves the node configuration built from the runtime
 * configuration properties (contentnode.properties).
 */
public class NodeConfigRuntimeConfiguration extends RuntimeConfiguration {

	/**
	 * Key of the default node configuration
	 */
	public final static String DEFAULT_CONFIG_KEY = "contentnode";

	/**
	 * The default instance
	 */
	private final static NodeConfigRuntimeConfiguration DEFAULT = new NodeConfigRuntimeConfiguration();

	/**
	 * Protected Constructor, use {@link #getDefault()}
	 */
	protected NodeConfigRuntimeConfiguration() {}

	/**
	 * Get the default instance
	 * @return default instance
	 */
	public static NodeConfigRuntimeConfiguration getDefault() {
		return DEFAULT;
	}

	/**
	 * Get the key of the node configuration
	 * @return configuration key
	 */
	public String getConfigKey() {
		return DEFAULT_CONFIG_KEY;
	}

	/**
	 * Get the node configuration
	 * @return node configuration
	 */
	public NodeConfig getNodeConfig() {
		return NodeConfigManager.getConfiguration(getConfigKey());
	}

	/**
	 * Get the default preferences of the node configuration
	 * @return default preferences
	 */
	public static NodePreferences getPreferences() {
		return getDefault().getNodeConfig().getDefaultPreferences();
	}

	/**
	 * Check whether the feature is on in the default preferences
	 * @param feature feature
	 * @return true if on
	 */
	public static boolean isFeature(Feature feature) {
		return getPreferences().isFeature(feature);
	}
}
