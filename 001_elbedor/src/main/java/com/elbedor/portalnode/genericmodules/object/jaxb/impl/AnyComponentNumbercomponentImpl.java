package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element numbercomponent: a number input of a type (integer, double), generated as
 * {@link com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator text component}.
 */
public class AnyComponentNumbercomponentImpl extends com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator {

	@XmlAttribute(name = "type")
	protected String type;

	public void setType(String type) {
		this.type = type;
	}
}
