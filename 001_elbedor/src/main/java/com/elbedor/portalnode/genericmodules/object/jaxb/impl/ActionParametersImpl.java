/*
 * Holds the list of parameter entries read from a parameters element. Each entry is a
 * ParameterTypeImpl carrying id, value, mapped, type and required as XML attributes. Callers read
 * the entries through getParameter and check for content with isSetParameter.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element parameters.
 */
public class ActionParametersImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters {

	/**
	 * The list is declared untyped, but unmarshalling fills it with ParameterTypeImpl instances.
	 * It starts as an empty ArrayList, so a missing element leaves it empty rather than null.
	 */
	@XmlElement(name = "parameter", type = ActionParametersImpl.ParameterTypeImpl.class)
	protected java.util.List parameter = new java.util.ArrayList();

	/**
	 * Returns the live list, so adding or removing entries through it changes this binding
	 * directly.
	 */
	public java.util.List getParameter() {
		return parameter;
	}

	/**
	 * False both for a null list and for an empty one, so a parameters element with no parameter
	 * children counts as unset.
	 */
	public boolean isSetParameter() {
		return parameter != null && !parameter.isEmpty();
	}

	/**
	 * Binding of the element parameter: id and value, mapped path or rule (type="rule").
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ParameterTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters.ParameterType {
		@XmlAttribute(name = "id")
		protected String id;

		@XmlAttribute(name = "value")
		protected String value;

		@XmlAttribute(name = "mapped")
		protected String mapped;

		@XmlAttribute(name = "type")
		protected String type;

		@XmlAttribute(name = "required")
		protected Boolean required;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getMapped() {
			return mapped;
		}

		public void setMapped(String mapped) {
			this.mapped = mapped;
		}

		public boolean isSetMapped() {
			return mapped != null;
		}

		public String getType() {
			return type;
		}

		public boolean isSetType() {
			return type != null;
		}

		/**
		 * A missing required attribute leaves the Boolean null, which reads as false here.
		 */
		public boolean isRequired() {
			return required != null && required.booleanValue();
		}
	}
}
