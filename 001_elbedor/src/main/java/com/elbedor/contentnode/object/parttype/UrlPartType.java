package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Value;

/**
 * Base of the part types, whose value links to an object (value reference, info 1) or to an
 * external url (value text, info 0); the node of the target is kept in the value's node id.
 */
public abstract class UrlPartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public UrlPartType(Value value) {
		super(value);
	}

	/**
	 * Check whether the value links to an object (rather than an external url)
	 * @return true for internal links
	 */
	public boolean isInternal() {
		return value.getInfo() == 1;
	}

	/**
	 * Link the value to the object
	 * @param target target object (null to remove the link)
	 */
	protected void setTarget(NodeObject target) {
		value.setValueRef(target != null ? target.getId() : 0);
		value.setInfo(target != null ? 1 : 0);
		value.setValueText("");
	}

	/**
	 * Get the linked object
	 * @param clazz class of the target
	 * @return target or null
	 * @throws NodeException
	 */
	protected <T extends NodeObject> T getTarget(Class<T> clazz) throws NodeException {
		return isInternal() && value.getValueRef() > 0 ? TransactionManager.getCurrentTransaction().getObject(clazz, value.getValueRef()) : null;
	}

	/**
	 * Get the node of the target
	 * @return node or null
	 * @throws NodeException
	 */
	public Node getNode() throws NodeException {
		return value.getNodeId() > 0 ? TransactionManager.getCurrentTransaction().getObject(Node.class, value.getNodeId()) : null;
	}

	/**
	 * Set the node of the target
	 * @param node node (null for none)
	 */
	public void setNode(Node node) {
		value.setNodeId(node != null ? node.getId() : 0);
	}
}
