/*
 * Binds a parameters XML element to objects through JAXB field access. Each parameter element
 * becomes a ParameterType holding its id attribute and a mixed content list, in which text arrives
 * as String and each expression element as an Expression instance, in document order. Callers walk
 * the parameters by index, using getParametersLength as the bound.
 */
package com.elbedor.portalnode.urlmapping;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Parameters of the URL mapping section or of one mapping:
 * <code>&lt;parameters&gt;&lt;parameter id=".."&gt;value or &lt;expression&gt;..&lt;/expression&gt;&lt;/parameter&gt;&lt;/parameters&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBparametersType {

	/**
	 * One parameter (mixed content: text and expression elements)
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ParameterType {

		/**
		 * An expression as parameter value
		 */
		@XmlRootElement(name = "expression")
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Expression {
			/**
			 * The text body of the expression element becomes this value, so an element with body
			 * a.b gives "a.b".
			 */
			@XmlValue
			protected String value;

			public String getValue() {
				return value;
			}
		}

		@XmlAttribute
		protected String id;

		/**
		 * Entries can be String or Expression in any order, so a reader must check the type of
		 * each one; text between elements is kept as String entries too.
		 */
		@XmlMixed
		@XmlElementRef(type = Expression.class)
		protected List<Object> content = new Vector<Object>();

		public String getId() {
			return id;
		}

		/**
		 * The result is a new array, so changing it leaves the parsed list as it is.
		 */
		public Object[] getContent() {
			return content.toArray();
		}
	}

	@XmlElement(name = "parameter")
	protected List<ParameterType> parameters = new Vector<ParameterType>();

	public int getParametersLength() {
		return parameters.size();
	}

	/**
	 * An index outside 0 to getParametersLength() - 1 throws IndexOutOfBoundsException from
	 * Vector.get.
	 */
	public ParameterType getParameters(int index) {
		return parameters.get(index);
	}
}
