/*
 * Holds the position list of a positions element and hands it out as arrays.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBpositionType;
import com.elbedor.portalnode.portalpages.JAXBpositionsType;
import com.elbedor.portalnode.portalpages.PortletPosition;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binding of &lt;positions&gt; (the positions are read as {@link PortletPosition}).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBpositionsTypeImpl implements JAXBpositionsType {

	/**
	 * Each position element is created as a PortletPosition, which PortalPagesConfiguration.init
	 * and RenderablePortalPage rely on when they cast the entries.
	 */
	@XmlElement(name = "position", type = PortletPosition.class)
	protected List<JAXBpositionType> position = new Vector<JAXBpositionType>();

	public JAXBpositionType[] getPosition() {
		// Returns a new array, so changing it does not change the list.
		return position.toArray(new JAXBpositionType[position.size()]);
	}

	public void setPosition(JAXBpositionType[] position) {
		// A null array clears the list; otherwise the array is copied into a new Vector.
		this.position = position != null ? new Vector<JAXBpositionType>(Arrays.asList(position)) : new Vector<JAXBpositionType>();
	}
}
