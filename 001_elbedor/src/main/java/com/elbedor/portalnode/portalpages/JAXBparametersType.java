/*
 * Holds the parameter elements of the pages section as id/value entries, which
 * PortalPagesConfiguration.getParameter scans by id.
 */
package com.elbedor.portalnode.portalpages;

import com.elbedor.portalnode.portalpages.impl.JAXBpropertyTypeImpl;
import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The parameters of the pages section: &lt;parameters&gt;&lt;parameter id=".."&gt;value&lt;/parameter&gt;&lt;/parameters&gt;.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBparametersType {

	/**
	 * Each parameter element is created as a JAXBpropertyTypeImpl, so its id comes from the
	 * attribute and its value from the element text.
	 */
	@XmlElement(name = "parameter", type = JAXBpropertyTypeImpl.class)
	protected List<JAXBpropertyType> parameter = new Vector<JAXBpropertyType>();

	/**
	 * @return the parameters
	 */
	public List<JAXBpropertyType> getParameter() {
		// Returns the field itself, so entries added to the returned list become part of the
		// section.
		return parameter;
	}
}
