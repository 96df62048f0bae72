/*
 * Binds a nestedformcomponent: id, label and visibility attributes, an optional exclusive child
 * read as a boolean setting, and its components, which stand directly inside the element with no
 * wrapper. The component list is the content object itself, an ArrayList subclass, so getContent
 * and getChildren return the same live list.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element nestedformcomponent: a form of components nested into a view.
 */
public class NestedFormComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "visibility")
	protected String visibility;

	/**
	 * Typed Object but filled with the PBoolean generator class when an exclusive element is
	 * present; null otherwise, which isSetExclusive reports.
	 */
	@XmlElement(name = "exclusive", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object exclusive;

	/**
	 * Eight element names are accepted, each mapped to its class by name and kept in document
	 * order; the empty initial list keeps getContent non-null unless setContent(null) is called.
	 */
	@XmlElements({ @XmlElement(name = "textcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator.class),
			@XmlElement(name = "buttoncomponent", type = com.elbedor.portalnode.genericmodules.object.generator.ButtonComponentGenerator.class),
			@XmlElement(name = "datasourceselectcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DSSelectCompGenerator.class),
			@XmlElement(name = "datecomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DateComponentGenerator.class),
			@XmlElement(name = "datasourcelistcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DatasourceListCompGenerator.class),
			@XmlElement(name = "nestedformcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.NestedFormComponentGenerator.class),
			@XmlElement(name = "listcomponent", type = AnyComponentListcomponentImpl.class),
			@XmlElement(name = "labelcomponent", type = AnyComponentLabelcomponentImpl.class) })
	protected ContentTypeImpl content = new ContentTypeImpl();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSetId() {
		return id != null;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isSetLabel() {
		return label != null;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public boolean isSetVisibility() {
		return visibility != null;
	}

	public Object getExclusive() {
		return exclusive;
	}

	public void setExclusive(Object exclusive) {
		this.exclusive = exclusive;
	}

	public boolean isSetExclusive() {
		return exclusive != null;
	}

	public ContentTypeImpl getContent() {
		return content;
	}

	public void setContent(ContentTypeImpl content) {
		this.content = content;
	}

	/**
	 * True only for a non-null, non-empty list, so a form without components counts as unset.
	 */
	public boolean isSetContent() {
		return content != null && !content.isEmpty();
	}

	/**
	 * The components of a nested form (they stand directly in the element).
	 */
	public static class ContentTypeImpl extends java.util.ArrayList {
		/**
		 * Returns this instance, so a change made through either accessor is the same change.
		 */
		public java.util.List getChildren() {
			return this;
		}
	}
}
