package com.elbedor.portalnode.expressionparser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A function of the expression parser: &lt;function class=".."/&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBfunctionType {

	@XmlAttribute(name = "class")
	protected String className;

	/**
	 * @return class name of the function
	 */
	public String getClassName() {
		return className;
	}
}
