package com.elbedor.contentnode.rest.model;

/**
 * Features that can be activated per node (the per node features of {@link com.elbedor.contentnode.etc.Feature}, by lower case name)
 */
public enum NodeFeature {
	contentfile_auto_offline, disable_instant_delete, forms, link_checker, live_urls_per_node
}
