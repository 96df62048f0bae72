/*
 * Binds a position element: the id and defaultwindowstate attributes, the repeated
 * allowedwindowstate children collected into a list, and an optional portlets child. The allowed
 * states are copied on the way in and out, so callers never share the internal list.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBportletsType;
import com.elbedor.portalnode.portalpages.JAXBpositionType;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binding of &lt;position id=".." defaultwindowstate=".."&gt;&lt;allowedwindowstate&gt;..&lt;/allowedwindowstate&gt;&lt;portlets&gt;..&lt;/portlets&gt;&lt;/position&gt;.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBpositionTypeImpl implements JAXBpositionType {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "defaultwindowstate")
	protected String defaultwindowstate;

	/**
	 * Each allowedwindowstate element adds one string. The list starts empty rather than null, so
	 * the getters work when no such element is present.
	 */
	@XmlElement(name = "allowedwindowstate")
	protected List<String> allowedwindowstates = new Vector<String>();

	/**
	 * Created as JAXBportletsTypeImpl; it stays null when the position has no portlets element.
	 */
	@XmlElement(name = "portlets", type = JAXBportletsTypeImpl.class)
	protected JAXBportletsType portlets;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSetPortlets() {
		return portlets != null;
	}

	public JAXBportletsType getPortlets() {
		return portlets;
	}

	public void setPortlets(JAXBportletsType portlets) {
		this.portlets = portlets;
	}

	/**
	 * Set means at least one allowed state was read; an empty list counts as unset.
	 */
	public boolean isSetAllowedwindowstates() {
		return !allowedwindowstates.isEmpty();
	}

	public String[] getAllowedwindowstates() {
		// Returns a new array in document order.
		return allowedwindowstates.toArray(new String[allowedwindowstates.size()]);
	}

	public void setAllowedwindowstates(String[] allowedwindowstates) {
		// A null array resets the list to empty, which isSetAllowedwindowstates then reports as
		// unset.
		this.allowedwindowstates = allowedwindowstates != null ? new Vector<String>(Arrays.asList(allowedwindowstates)) : new Vector<String>();
	}

	public boolean isSetDefaultwindowstate() {
		return defaultwindowstate != null;
	}

	public String getDefaultwindowstate() {
		return defaultwindowstate;
	}

	public void setDefaultwindowstate(String defaultwindowstate) {
		this.defaultwindowstate = defaultwindowstate;
	}
}
