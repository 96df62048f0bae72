package com.elbedor.contentnode.etc;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

/**
 * Feature flags of the content server. A feature is switched on in the node preferences under its
 * lower case name (e.g. "multichannelling"); per node features can additionally be activated for single nodes.
 */
public enum Feature {
	ACTIVITI_INTEGRATION,
	ALWAYS_LOCALIZE,
	ASSET_MANAGEMENT,
	ATTRIBUTE_DIRTING,
	CHANNELSYNC,
	CLUSTER,
	CONTENT_STAGING,
	CONTENTFILE_AUTO_OFFLINE(true),
	COPY_TAGS,
	CR_FILESYSTEM_ATTRIBUTES,
	DEVTOOLS,
	DISABLE_INSTANT_DELETE(true),
	ELASTICSEARCH,
	FORMS(true),
	INSTANT_CR_PUBLISHING,
	INVALIDPAGEURLMSG,
	LINK_CHECKER(true),
	LIVE_URLS,
	LIVE_URLS_PER_NODE(true),
	MCCR,
	MESH_CONTENTREPOSITORY,
	MULTICHANNELLING,
	MULTITHREADED_PUBLISHING,
	NEW_TAGEDITOR,
	NICE_URLS,
	OBJTAG_SYNC,
	PUB_DIR_SEGMENT,
	PUBLISH_CACHE,
	PUBLISH_FOLDER_STARTPAGE,
	REDIRECT_ASSUME_HTTPS,
	REDIRECT_CHECK_REFERER,
	TAG_IMAGE_RESIZER,
	USERSNAP,
	WASTEBIN;

	/**
	 * True when the feature can be activated per node
	 */
	private final boolean perNode;

	/**
	 * Create a global feature
	 */
	Feature() {
		this(false);
	}

	/**
	 * Create a feature
	 * @param perNode true when the feature can be activated per node
	 */
	Feature(boolean perNode) {
		this.perNode = perNode;
	}

	/**
	 * Check whether the feature can be activated per node
	 * @return true for per node features
	 */
	public boolean isPerNode() {
		return perNode;
	}

	/**
	 * Check whether the feature is activated in the node preferences
	 * @return true when activated
	 */
	public boolean isActivated() {
		return NodeConfigRuntimeConfiguration.isFeature(this);
	}

	/**
	 * Get the feature with the given name (case insensitive)
	 * @param name name of the feature
	 * @return feature or null when no feature has the name
	 */
	public static Feature getByName(String name) {
		for (Feature feature : values()) {
			if (feature.name().equalsIgnoreCase(name)) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * Get the name of the feature in the node preferences (lower case)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
