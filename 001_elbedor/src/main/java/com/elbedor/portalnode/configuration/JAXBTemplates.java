/*
 * Binds a templates element as a list of templates. Each template has id and loader attributes,
 * optional classes and parameters blocks of id/value pairs, and a source element. ClassType and
 * ParameterType add nothing to IdValue; they only give the shared binding distinct types for the
 * class and parameter elements.
 */
package com.elbedor.portalnode.configuration;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Templates of a portlet or plugin in elbedor-portlet.xml:
 * <code>&lt;templates&gt;&lt;template id loader&gt;&lt;classes&gt;&lt;class id&gt;v&lt;/class&gt;&lt;/classes&gt;&lt;parameters&gt;&lt;parameter id&gt;v&lt;/parameter&gt;&lt;/parameters&gt;&lt;source&gt;..&lt;/source&gt;&lt;/template&gt;&lt;/templates&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBTemplates {

	/**
	 * id/value pair
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class IdValue {
		@XmlAttribute
		protected String id;

		@XmlValue
		protected String value;

		public String getId() {
			return id;
		}

		public String getValue() {
			// Only the element body is trimmed; the id attribute is returned as written.
			return value != null ? value.trim() : null;
		}
	}

	/**
	 * One template
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class JAXBTemplate {

		/**
		 * classification of a template
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class ClassesType {
			/**
			 * one class
			 */
			public static class ClassType extends IdValue {
			}

			@XmlElement(name = "class")
			protected List<ClassType> classSpecification = new Vector<ClassType>();

			public ClassType[] getClassSpecification() {
				return classSpecification.toArray(new ClassType[classSpecification.size()]);
			}
		}

		/**
		 * parameters of a template
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class ParametersType {
			/**
			 * one parameter
			 */
			public static class ParameterType extends IdValue {
			}

			@XmlElement(name = "parameter")
			protected List<ParameterType> parameter = new Vector<ParameterType>();

			public ParameterType[] getParameter() {
				return parameter.toArray(new ParameterType[parameter.size()]);
			}
		}

		/**
		 * Attributes of the template element; both stay null when omitted.
		 */
		@XmlAttribute
		protected String id;

		@XmlAttribute
		protected String loader;

		/**
		 * Without an explicit name, JAXB uses the field name, so these fields bind the child
		 * elements classes, parameters and source.
		 */
		@XmlElement
		protected ClassesType classes;

		@XmlElement
		protected ParametersType parameters;

		/**
		 * Unlike IdValue values, the source is returned untrimmed, so its whitespace reaches the
		 * caller as written.
		 */
		@XmlElement
		protected String source;

		public String getId() {
			return id;
		}

		public String getLoader() {
			return loader;
		}

		public String getSource() {
			return source;
		}

		/**
		 * The classes and parameters blocks are optional: check isSetClasses or isSetParameters
		 * before calling the getter, which otherwise returns null.
		 */
		public boolean isSetClasses() {
			return classes != null;
		}

		public ClassesType getClasses() {
			return classes;
		}

		public boolean isSetParameters() {
			return parameters != null;
		}

		public ParametersType getParameters() {
			return parameters;
		}
	}

	/**
	 * Starts empty so getTemplate yields an empty array when no template element exists.
	 */
	@XmlElement(name = "template")
	protected List<JAXBTemplate> template = new Vector<JAXBTemplate>();

	/**
	 * @return the templates
	 */
	public JAXBTemplate[] getTemplate() {
		return template.toArray(new JAXBTemplate[template.size()]);
	}
}
