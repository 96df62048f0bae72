package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

import com.elbedor.api.lib.resolving.Resolvable;

import java.util.List;

import javax.portlet.PortletURL;

/**
 * A node of a datasource tree: the object it shows (whose properties it resolves), its child
 * nodes, its open (flapped) state and the links to open and close it and to run node actions on it.
 */
public interface ElbedorTreeNode extends Resolvable {

	/**
	 * @return the object of the node (null for the root node)
	 */
	Resolvable getObject();

	/**
	 * @return the object of the node (same as {@link #getObject()})
	 */
	Resolvable getUserObject();

	/**
	 * @return true for the root node of a tree
	 */
	boolean isRootNode();

	/**
	 * @return the child nodes (never null)
	 */
	ElbedorTreeNode[] getChildren();

	/**
	 * Append a child node
	 * @param child child node
	 */
	void add(ElbedorTreeNode child);

	/**
	 * Remove a child node
	 * @param child child node
	 */
	void removeChild(ElbedorTreeNode child);

	/**
	 * @return true when the node has children (fetched or known from a closed node)
	 */
	boolean hasChildren();

	/**
	 * @return true when the child nodes were fetched
	 */
	boolean isInitializedWithChildren();

	/**
	 * @return true when the node is open
	 */
	boolean isFlappedOpen();

	/**
	 * Open or close the node
	 * @param open true to open
	 * @param recursive true to set the state on all descendants too
	 */
	void setFlappedOpen(boolean open, boolean recursive);

	/**
	 * @return true when the node shows links to open and close it
	 */
	boolean isFlapEnabled();

	void setFlapEnabled(boolean flapEnabled);

	/**
	 * @return true when the node is rendered
	 */
	boolean isVisible();

	void setVisible(boolean visible);

	PortletURL getFlapLinkOpen();

	void setFlapLinkOpen(PortletURL url);

	PortletURL getFlapLinkAllOpen();

	void setFlapLinkAllOpen(PortletURL url);

	PortletURL getFlapLinkClose();

	void setFlapLinkClose(PortletURL url);

	PortletURL getFlapLinkAllClose();

	void setFlapLinkAllClose(PortletURL url);

	/**
	 * @return the link of the default node action (null if none)
	 */
	PortletURL getDefaultActionLink();

	void setDefaultActionLink(PortletURL url);

	/**
	 * @return the node actions (list of {@link NodeAction})
	 */
	List getNodeActions();

	void addNodeAction(NodeAction nodeAction);

	void resetNodeActions();

	/**
	 * @return the level of the node (0 for the first level)
	 */
	int getLevel();
}
