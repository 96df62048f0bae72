package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element textareacomponent: a multi-line text input.
 */
public class AnyComponentTextareacomponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "help")
	protected String help;

	@XmlAttribute(name = "class")
	protected String componentClass;

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public void setComponentClass(String componentClass) {
		this.componentClass = componentClass;
	}
}
