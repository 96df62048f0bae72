/*
 * Holds the label and class attributes of a listcomponent and its content child; the content wraps
 * the actual components, which JAXB reads into one list in document order, picking the Java class
 * from each element's name. Because listcomponent is itself one of the accepted names, lists can
 * nest inside lists to any depth.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element listcomponent: a labelled group (or row) of components.
 */
public class ListComponentImpl {

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "class")
	protected String componentClass;

	/**
	 * Null when the element has no content child, so getContent returns null and callers walking
	 * the children must check for it first.
	 */
	@XmlElement(name = "content")
	protected ContentTypeImpl content;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setComponentClass(String componentClass) {
		this.componentClass = componentClass;
	}

	public ContentTypeImpl getContent() {
		return content;
	}

	public void setContent(ContentTypeImpl content) {
		this.content = content;
	}

	/**
	 * Binding of the element content of a listcomponent: the components of the list.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ContentTypeImpl {
		/**
		 * Ten element names are accepted here, the eight a nested form takes plus numbercomponent
		 * and textareacomponent; an element with any other name is not mapped into this list.
		 */
		@XmlElements({ @XmlElement(name = "textcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator.class),
				@XmlElement(name = "buttoncomponent", type = com.elbedor.portalnode.genericmodules.object.generator.ButtonComponentGenerator.class),
				@XmlElement(name = "nestedformcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.NestedFormComponentGenerator.class),
				@XmlElement(name = "datasourcelistcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DatasourceListCompGenerator.class),
				@XmlElement(name = "datasourceselectcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DSSelectCompGenerator.class),
				@XmlElement(name = "datecomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DateComponentGenerator.class),
				@XmlElement(name = "listcomponent", type = AnyComponentListcomponentImpl.class),
				@XmlElement(name = "labelcomponent", type = AnyComponentLabelcomponentImpl.class),
				@XmlElement(name = "numbercomponent", type = AnyComponentNumbercomponentImpl.class),
				@XmlElement(name = "textareacomponent", type = AnyComponentTextareacomponentImpl.class) })
		protected java.util.List children = new java.util.ArrayList();

		public java.util.List getChildren() {
			return children;
		}
	}
}
