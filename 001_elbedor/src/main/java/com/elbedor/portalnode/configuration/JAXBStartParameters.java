/*
 * Binds the start-parameters element as a list of name/value attribute pairs, returned in document
 * order. Duplicate names are kept as separate entries, since nothing here merges them.
 */
package com.elbedor.portalnode.configuration;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Start parameters: <code>&lt;start-parameters&gt;&lt;parameter name=".." value=".."/&gt;&lt;/start-parameters&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBStartParameters {

	/**
	 * One start parameter
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class JAXBStartParameter {
		@XmlAttribute
		protected String name;

		@XmlAttribute
		protected String value;

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Each parameter child element adds one entry; with none, getParameter yields an empty array.
	 */
	@XmlElement(name = "parameter")
	protected List<JAXBStartParameter> parameter = new Vector<JAXBStartParameter>();

	/**
	 * @return the parameters
	 */
	public JAXBStartParameter[] getParameter() {
		return parameter.toArray(new JAXBStartParameter[parameter.size()]);
	}
}
