/*
 * Root binding of the expressionparser-section document: an optional functions element whose
 * function children are collected in document order and returned as an array.
 */
package com.elbedor.portalnode.expressionparser;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The expression parser section:
 * <code>&lt;expressionparser-section&gt;&lt;functions&gt;&lt;function class=".."/&gt;&lt;/functions&gt;&lt;/expressionparser-section&gt;</code>.
 */
@XmlRootElement(name = "expressionparser-section")
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBexpressionparserSectionType {

	/**
	 * The functions
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FunctionsType {
		@XmlElement(name = "function")
		protected List<JAXBfunctionType> function = new Vector<JAXBfunctionType>();

		public JAXBfunctionType[] getFunction() {
			return function.toArray(new JAXBfunctionType[function.size()]);
		}
	}

	/**
	 * Null when the functions element is absent, so callers check isSetFunctions first; an empty
	 * functions element still gives a zero-length array from getFunction.
	 */
	@XmlElement(name = "functions")
	protected FunctionsType functions;

	public boolean isSetFunctions() {
		return functions != null;
	}

	public FunctionsType getFunctions() {
		return functions;
	}
}
