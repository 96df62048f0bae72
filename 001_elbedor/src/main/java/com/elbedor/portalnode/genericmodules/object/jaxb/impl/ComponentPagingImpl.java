/*
 * Binds paging settings: the page size and current page as optional integers, plus a list of
 * customsize strings.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element paging (attributes size, current, element customsize).
 */
public class ComponentPagingImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPaging {

	/**
	 * Integer rather than int, so an absent size stays null and isSetSize reports false; current
	 * works the same way.
	 */
	@XmlAttribute(name = "size")
	protected Integer size;

	@XmlAttribute(name = "current")
	protected Integer current;

	/**
	 * Each customsize element becomes one String entry. The list starts empty, so with no
	 * customsize elements isSetCustomsizes is false.
	 */
	@XmlElement(name = "customsize", type = String.class)
	protected java.util.List customsizes = new java.util.ArrayList();

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public boolean isSetSize() {
		return size != null;
	}

	public Integer getCurrent() {
		return current;
	}

	public void setCurrent(Integer current) {
		this.current = current;
	}

	public boolean isSetCurrent() {
		return current != null;
	}

	public java.util.List getCustomsizes() {
		return customsizes;
	}

	public boolean isSetCustomsizes() {
		return customsizes != null && !customsizes.isEmpty();
	}
}
