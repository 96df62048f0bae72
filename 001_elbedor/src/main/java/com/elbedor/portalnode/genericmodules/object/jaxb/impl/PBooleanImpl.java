package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of a boolean setting: text true/false or one element pcondition, prule or pobject.
 */
public class PBooleanImpl {

	@XmlMixed
	@XmlElementRefs({ @XmlElementRef(type = PBooleanImpl.PconditionImpl.class), @XmlElementRef(type = PBooleanImpl.PruleImpl.class),
			@XmlElementRef(type = PBooleanImpl.PobjectImpl.class) })
	protected java.util.List content = new java.util.ArrayList();

	/**
	 * @return the content: trimmed texts (without whitespace-only text) and the elements
	 */
	public java.util.List getContent() {
		return content;
	}

	/**
	 * Trim the texts read and drop whitespace-only text
	 * @param unmarshaller unmarshaller
	 * @param parent parent object
	 */
	void afterUnmarshal(javax.xml.bind.Unmarshaller unmarshaller, Object parent) {
		java.util.List result = new java.util.ArrayList();
		for (Object o : content) {
			if (o instanceof String) {
				if (((String) o).trim().length() > 0) {
					result.add(((String) o).trim());
				}
			} else {
				result.add(o);
			}
		}
		content = result;
	}

	/**
	 * Set a constant value
	 * @param value value
	 */
	public void setValue(boolean value) {
		content.clear();
		content.add(String.valueOf(value));
	}

	/**
	 * Binding of the element pcondition.
	 */
	@XmlRootElement(name = "pcondition")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PconditionImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pcondition {
		@XmlValue
		protected String value;

		public String getValue() {
			return value;
		}
	}

	/**
	 * Binding of the element prule.
	 */
	@XmlRootElement(name = "prule")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PruleImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Prule {
		@XmlValue
		protected String value;

		public String getValue() {
			return value;
		}
	}

	/**
	 * Binding of the element pobject.
	 */
	@XmlRootElement(name = "pobject")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PobjectImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.PBoolean.Pobject {
		@XmlValue
		protected String value;

		public String getValue() {
			return value;
		}
	}
}
