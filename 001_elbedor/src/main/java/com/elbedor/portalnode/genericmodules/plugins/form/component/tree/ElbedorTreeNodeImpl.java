package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceTreeComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.portlet.PortletURL;

/**
 * A node of a datasource tree showing one object.
 */
public class ElbedorTreeNodeImpl implements ElbedorTreeNode {

	private Resolvable object;

	private int level;

	private boolean first;

	private boolean last;

	private int number;

	private List children = new ArrayList();

	private boolean hasChildren;

	private boolean initializedWithChildren;

	private boolean flappedOpen;

	private boolean flapEnabled = true;

	private boolean visible = true;

	private PortletURL flapLinkOpen;

	private PortletURL flapLinkAllOpen;

	private PortletURL flapLinkClose;

	private PortletURL flapLinkAllClose;

	private PortletURL defaultActionLink;

	private List nodeActions = new ArrayList();

	/**
	 * tree component and datasource that count the children of a closed node
	 */
	private DatasourceTreeComponent countingComponent;

	private Datasource countingDatasource;

	/**
	 * Create a node
	 * @param object object of the node
	 * @param level level of the node (0 for the first level)
	 * @param first true for the first node of its level
	 * @param last true for the last node of its level
	 * @param number position of the node in its level (starting with 1)
	 */
	public ElbedorTreeNodeImpl(Resolvable object, int level, boolean first, boolean last, int number) {
		this.object = object;
		this.level = level;
		this.first = first;
		this.last = last;
		this.number = number;
	}

	public Resolvable getObject() {
		return object;
	}

	public Resolvable getUserObject() {
		return object;
	}

	public boolean isRootNode() {
		return false;
	}

	public ElbedorTreeNode[] getChildren() {
		return (ElbedorTreeNode[]) children.toArray(new ElbedorTreeNode[children.size()]);
	}

	/**
	 * A node that gets children counts as fetched with its children.
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeNode#add(com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeNode)
	 */
	public void add(ElbedorTreeNode child) {
		children.add(child);
		hasChildren = true;
		initializedWithChildren = true;
	}

	public void removeChild(ElbedorTreeNode child) {
		if (children.remove(child) && children.isEmpty()) {
			hasChildren = false;
		}
	}

	public boolean hasChildren() {
		return hasChildren || !children.isEmpty();
	}

	/**
	 * Set whether the (closed) node has children
	 * @param hasChildren true when it has children
	 */
	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public boolean isInitializedWithChildren() {
		return initializedWithChildren;
	}

	public boolean isFlappedOpen() {
		return flappedOpen;
	}

	public void setFlappedOpen(boolean open, boolean recursive) {
		this.flappedOpen = open;
		if (recursive) {
			for (Iterator i = children.iterator(); i.hasNext();) {
				((ElbedorTreeNode) i.next()).setFlappedOpen(open, true);
			}
		}
	}

	public boolean isFlapEnabled() {
		return flapEnabled;
	}

	public void setFlapEnabled(boolean flapEnabled) {
		this.flapEnabled = flapEnabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public PortletURL getFlapLinkOpen() {
		return flapLinkOpen;
	}

	public void setFlapLinkOpen(PortletURL url) {
		this.flapLinkOpen = url;
	}

	public PortletURL getFlapLinkAllOpen() {
		return flapLinkAllOpen;
	}

	public void setFlapLinkAllOpen(PortletURL url) {
		this.flapLinkAllOpen = url;
	}

	public PortletURL getFlapLinkClose() {
		return flapLinkClose;
	}

	public void setFlapLinkClose(PortletURL url) {
		this.flapLinkClose = url;
	}

	public PortletURL getFlapLinkAllClose() {
		return flapLinkAllClose;
	}

	public void setFlapLinkAllClose(PortletURL url) {
		this.flapLinkAllClose = url;
	}

	public PortletURL getDefaultActionLink() {
		return defaultActionLink;
	}

	public void setDefaultActionLink(PortletURL url) {
		this.defaultActionLink = url;
	}

	public List getNodeActions() {
		return nodeActions;
	}

	/**
	 * The action's rules are evaluated on the object of this node.
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.tree.ElbedorTreeNode#addNodeAction(com.elbedor.portalnode.genericmodules.plugins.form.component.tree.NodeAction)
	 */
	public void addNodeAction(NodeAction nodeAction) {
		nodeAction.setObject(object);
		nodeActions.add(nodeAction);
	}

	public void resetNodeActions() {
		nodeActions.clear();
		defaultActionLink = null;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * @return true for the first node of its level
	 */
	public boolean isFirst() {
		return first;
	}

	/**
	 * @return true for the last node of its level
	 */
	public boolean isLast() {
		return last;
	}

	/**
	 * @return position of the node in its level (starting with 1)
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Keep the component and datasource that count the children of this (closed) node
	 * @param component tree component
	 * @param ds datasource
	 */
	public void prepareCounting(DatasourceTreeComponent component, Datasource ds) {
		this.countingComponent = component;
		this.countingDatasource = ds;
	}

	/**
	 * @return number of the children (first level) of the node: the fetched children of an open node,
	 *         counted through the tree's relations for a closed node
	 */
	public int getChildCount() {
		if (initializedWithChildren || countingComponent == null || object == null) {
			return children.size();
		}
		try {
			return countingComponent.countChildren(object, countingDatasource, false, null);
		} catch (Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while counting the children of a tree node", e);
			return 0;
		}
	}

	/**
	 * Properties of the node are the properties of its object
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		return object != null ? object.get(key) : null;
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public boolean canResolve() {
		return object != null;
	}
}
