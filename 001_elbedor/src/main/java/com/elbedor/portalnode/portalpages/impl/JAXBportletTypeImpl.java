/*
 * Binds the id and windowstate attributes of a portlet element.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBportletType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * JAXB binding of &lt;portlet id=".." windowstate=".."/&gt;.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBportletTypeImpl implements JAXBportletType {

	@XmlAttribute(name = "id")
	protected String id;

	/**
	 * Optional attribute: it stays null when absent, and isSetWindowstate reports exactly that.
	 */
	@XmlAttribute(name = "windowstate")
	protected String windowstate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSetWindowstate() {
		return windowstate != null;
	}

	public String getWindowstate() {
		return windowstate;
	}

	public void setWindowstate(String windowstate) {
		this.windowstate = windowstate;
	}
}
