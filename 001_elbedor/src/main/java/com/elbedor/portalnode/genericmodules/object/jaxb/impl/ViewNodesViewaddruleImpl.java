/*
 * Keeps the text content of a viewaddrule element as one string; isSetValue is false only when no
 * value was read or set.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element viewaddrule.
 */
public class ViewNodesViewaddruleImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesViewaddrule {

	@XmlValue
	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isSetValue() {
		return value != null;
	}
}
