/*
 * Binds a parameter-description element: each parameter-definition child becomes one
 * JAXBParameterDefinition. Its four attributes are returned exactly as written, without the
 * trimming that the element-based classes apply.
 */
package com.elbedor.portalnode.configuration;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Parameter descriptions of a portlet:
 * <code>&lt;parameter-description&gt;&lt;parameter-definition name type value default/&gt;&lt;/parameter-description&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBParameterDescriptions {

	/**
	 * One parameter definition
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class JAXBParameterDefinition {
		@XmlAttribute
		protected String name;

		@XmlAttribute
		protected String type;

		@XmlAttribute
		protected String value;

		/**
		 * The XML attribute is named default, which is a Java keyword, so the field and its getter
		 * use other names.
		 */
		@XmlAttribute(name = "default")
		protected String defaultValue;

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		public String getDefault() {
			return defaultValue;
		}
	}

	/**
	 * Starts empty so getParameterDefinition returns a zero-length array, not null, when no
	 * definition is given.
	 */
	@XmlElement(name = "parameter-definition")
	protected List<JAXBParameterDefinition> parameterDefinition = new Vector<JAXBParameterDefinition>();

	/**
	 * @return the definitions
	 */
	public JAXBParameterDefinition[] getParameterDefinition() {
		return parameterDefinition.toArray(new JAXBParameterDefinition[parameterDefinition.size()]);
	}
}
