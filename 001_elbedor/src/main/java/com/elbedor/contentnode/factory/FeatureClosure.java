package com.elbedor.contentnode.factory;

import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

/**
 * Activates or deactivates a feature in the node preferences until it is closed; closing restores the previous state:
 * <pre>
 * try (FeatureClosure fc = new FeatureClosure(Feature.WASTEBIN, true)) {
 *     ...
 * }
 * </pre>
 */
public class FeatureClosure implements AutoCloseable {

	/**
	 * The feature
	 */
	protected Feature feature;

	/**
	 * State before
	 */
	protected boolean previous;

	/**
	 * Set the feature
	 * @param feature feature
	 * @param activated true to activate, false to deactivate
	 */
	public FeatureClosure(Feature feature, boolean activated) {
		NodePreferences preferences = NodeConfigRuntimeConfiguration.getPreferences();

		this.feature = feature;
		this.previous = preferences.isFeature(feature);
		preferences.setFeature(feature, activated);
	}

	@Override
	public void close() {
		NodeConfigRuntimeConfiguration.getPreferences().setFeature(feature, previous);
	}
}
