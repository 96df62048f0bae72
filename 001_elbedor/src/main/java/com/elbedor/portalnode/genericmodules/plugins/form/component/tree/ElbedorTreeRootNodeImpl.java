package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

/**
 * The root of a datasource tree: a node without object whose children are the first level.
 */
public class ElbedorTreeRootNodeImpl extends ElbedorTreeNodeImpl implements ElbedorTreeRootNode {

	private long creationTimestamp = System.currentTimeMillis() / 1000;

	/**
	 * Create an empty root (open)
	 */
	public ElbedorTreeRootNodeImpl() {
		super(null, -1, true, true, 1);
		setFlappedOpen(true, false);
	}

	public boolean isRootNode() {
		return true;
	}

	public void touch() {
		creationTimestamp = System.currentTimeMillis() / 1000;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}
}
