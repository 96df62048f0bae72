/*
 * Collects the callableaction children as CallableActionInvoker objects in a list that starts
 * empty. The list is exposed under the ViewNodesCallableactions interface.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element callableactions.
 */
public class CallableActionsImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesCallableactions {

	@XmlElement(name = "callableaction", type = com.elbedor.portalnode.genericmodules.object.generator.CallableActionInvoker.class)
	protected java.util.List actionCollection = new java.util.ArrayList();

	public java.util.List getActionCollection() {
		return actionCollection;
	}

	/**
	 * A null list and an empty list both count as unset.
	 */
	public boolean isSetActionCollection() {
		return actionCollection != null && !actionCollection.isEmpty();
	}
}
