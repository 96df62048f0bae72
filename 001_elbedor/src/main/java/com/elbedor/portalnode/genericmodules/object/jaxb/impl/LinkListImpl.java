/*
 * Collects the link children of a links element in document order, each read into the link
 * generator class.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element links.
 */
public class LinkListImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.LinkList {

	@XmlElement(name = "link", type = com.elbedor.portalnode.genericmodules.object.generator.LinkGenerator.class)
	protected java.util.List link = new java.util.ArrayList();

	public java.util.List getLink() {
		return link;
	}

	/**
	 * False both for a null list and for an empty one.
	 */
	public boolean isSetLink() {
		return link != null && !link.isEmpty();
	}
}
