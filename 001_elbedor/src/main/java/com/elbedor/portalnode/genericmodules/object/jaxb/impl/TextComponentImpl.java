/*
 * Adds size and multiline attributes to the shared form component fields; both stay null when
 * absent, letting the isSet methods tell a missing attribute from an explicit value.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element textcomponent.
 */
public class TextComponentImpl extends AbstractFormComponentImpl {

	@XmlAttribute(name = "size")
	protected Integer size;

	@XmlAttribute(name = "multiline")
	protected Boolean multiline;

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public boolean isSetSize() {
		return size != null;
	}

	/**
	 * A missing multiline attribute reads as false.
	 */
	public boolean isMultiline() {
		return multiline != null && multiline.booleanValue();
	}

	public void setMultiline(boolean multiline) {
		this.multiline = Boolean.valueOf(multiline);
	}

	public boolean isSetMultiline() {
		return multiline != null;
	}
}
