/*
 * Binds a callableaction element that pairs an id attribute with an actions block. The actions
 * block is unmarshalled into an ActionSequenceInvoker behind the Actions interface. Both values
 * are optional and report their presence through the isSet checks.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element callableaction: id and actions.
 */
public class CallableActionImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * True only when the id attribute was present.
	 */
	public boolean isSetId() {
		return id != null;
	}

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
