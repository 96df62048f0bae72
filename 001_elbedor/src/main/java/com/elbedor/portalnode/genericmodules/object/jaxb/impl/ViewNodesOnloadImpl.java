/*
 * Holds the actions child of an onload element; it is read into ActionSequenceInvoker, while the
 * field and accessors expose it through the Actions interface. The field is null when onload has
 * no actions child, as isSetActionContainer reports.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element onload.
 */
public class ViewNodesOnloadImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesOnload {

	@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

	public com.elbedor.portalnode.genericmodules.object.jaxb.Actions getActionContainer() {
		return actionContainer;
	}

	public void setActionContainer(com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer) {
		this.actionContainer = actionContainer;
	}

	public boolean isSetActionContainer() {
		return actionContainer != null;
	}
}
