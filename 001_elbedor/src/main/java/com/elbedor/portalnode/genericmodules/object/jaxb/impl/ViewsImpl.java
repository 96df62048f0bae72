/*
 * Root of the view document: collects every view child in order, each read into the View generator
 * class; isSetView is false when there are none.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the root element views.
 */
public class ViewsImpl {

	@XmlElement(name = "view", type = com.elbedor.portalnode.genericmodules.object.generator.View.class)
	protected java.util.List view = new java.util.ArrayList();

	public java.util.List getView() {
		return view;
	}

	public boolean isSetView() {
		return view != null && !view.isEmpty();
	}
}
