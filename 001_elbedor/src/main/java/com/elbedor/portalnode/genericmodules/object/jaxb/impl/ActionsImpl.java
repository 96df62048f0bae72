/*
 * Wraps the action elements of an actions block as a list of ActionInvoker objects, read through
 * getActionCollection.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element actions.
 */
public class ActionsImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.Actions {

	@XmlElement(name = "action", type = com.elbedor.portalnode.genericmodules.object.generator.ActionInvoker.class)
	protected java.util.List actionCollection = new java.util.ArrayList();

	public java.util.List getActionCollection() {
		return actionCollection;
	}

	/**
	 * True only when the list exists and holds at least one action.
	 */
	public boolean isSetActionCollection() {
		return actionCollection != null && !actionCollection.isEmpty();
	}
}
