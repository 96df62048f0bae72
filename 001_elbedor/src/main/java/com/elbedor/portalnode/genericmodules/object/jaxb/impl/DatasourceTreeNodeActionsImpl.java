/*
 * Holds the nodeaction entries of a tree together with the id named by the default attribute.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

import com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeAction;

/**
 * Binding of the element nodeactions (attribute default, elements nodeaction).
 */
public class DatasourceTreeNodeActionsImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeActions {

	/**
	 * Named defaultAction because default is a Java keyword.
	 */
	@XmlAttribute(name = "default")
	protected String defaultAction;

	@XmlElement(name = "nodeaction", type = DatasourceTreeNodeActionImpl.class)
	protected java.util.List nodeActions = new java.util.ArrayList();

	public String getDefaultAction() {
		return defaultAction;
	}

	/**
	 * Copies the list into a new array in document order; an empty list gives a zero-length array.
	 */
	public DatasourceTreeNodeAction[] getNodeActions() {
		return (DatasourceTreeNodeAction[]) nodeActions.toArray(new DatasourceTreeNodeAction[nodeActions.size()]);
	}
}
