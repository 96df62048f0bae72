package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element labelcomponent: a text (i18n key) shown in a view.
 */
public class AnyComponentLabelcomponentImpl {

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "class")
	protected String componentClass;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setComponentClass(String componentClass) {
		this.componentClass = componentClass;
	}
}
