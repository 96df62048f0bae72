package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

/**
 * The root of a datasource tree: holds the first level and the time the tree was built.
 */
public interface ElbedorTreeRootNode extends ElbedorTreeNode {

	/**
	 * Set the creation time of the tree to now
	 */
	void touch();

	/**
	 * @return the creation time of the tree (seconds since 1970, as the datasources count changes)
	 */
	long getCreationTimestamp();
}
