/*
 * JAXB binding of a page: the id attribute and the rule, properties and positions child elements
 * map to fields. XmlAccessType.NONE means only the annotated fields are bound. Each isSet method
 * tests its field for null, so an element missing from the XML reads as unset.
 */
package com.elbedor.portalnode.portalpages.impl;

import com.elbedor.portalnode.portalpages.JAXBpageType;
import com.elbedor.portalnode.portalpages.JAXBpositionsType;
import com.elbedor.portalnode.portalpages.JAXBpropertiesType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binding of &lt;page id=".."&gt;&lt;rule&gt;..&lt;/rule&gt;&lt;properties&gt;..&lt;/properties&gt;&lt;positions&gt;..&lt;/positions&gt;&lt;/page&gt;.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JAXBpageTypeImpl implements JAXBpageType {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlElement(name = "rule")
	protected String rule;

	/**
	 * The type attribute names the concrete class JAXB creates for this interface-typed field,
	 * because JAXB cannot instantiate an interface.
	 */
	@XmlElement(name = "properties", type = JAXBpropertiesTypeImpl.class)
	protected JAXBpropertiesType properties;

	/**
	 * Positions are created as JAXBpositionsTypeImpl; when the element is absent the field stays
	 * null and isSetPositions returns false.
	 */
	@XmlElement(name = "positions", type = JAXBpositionsTypeImpl.class)
	protected JAXBpositionsType positions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSetPositions() {
		return positions != null;
	}

	public JAXBpositionsType getPositions() {
		return positions;
	}

	public void setPositions(JAXBpositionsType positions) {
		this.positions = positions;
	}

	public boolean isSetProperties() {
		return properties != null;
	}

	public JAXBpropertiesType getProperties() {
		return properties;
	}

	public void setProperties(JAXBpropertiesType properties) {
		this.properties = properties;
	}

	public boolean isSetRule() {
		return rule != null;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}
}
