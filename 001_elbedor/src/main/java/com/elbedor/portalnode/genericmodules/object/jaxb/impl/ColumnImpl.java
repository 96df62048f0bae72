/*
 * Binds one column of a list: its id, label, property and foreign property attributes, a sortable
 * flag, a visibility flag, a single link or a link list, an actions block and free component
 * properties. Nested elements are unmarshalled into generator classes (PBoolean, LinkGenerator,
 * LinkListGenerator, ActionSequenceInvoker) while the fields keep interface or Object types. Every
 * value has a getter, a setter and an isSet check that is true only when the value is non-null.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element column.
 */
public class ColumnImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.Column {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "property")
	protected String property;

	/**
	 * The Java name differs from the XML name foreignproperty. Only the name in the annotation has
	 * to match the document.
	 */
	@XmlAttribute(name = "foreignproperty")
	protected String foreignProperty;

	/**
	 * Boxed so that a missing attribute (null) can be told apart from an explicit false.
	 */
	@XmlAttribute(name = "sortable")
	protected Boolean sortable;

	/**
	 * Typed Object but bound as PBoolean; null when no visible element was given.
	 */
	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "link", type = com.elbedor.portalnode.genericmodules.object.generator.LinkGenerator.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.Link link;

	@XmlElement(name = "links", type = com.elbedor.portalnode.genericmodules.object.generator.LinkListGenerator.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.LinkList links;

	@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

	/**
	 * Bound to ComponentPropertiesTypeImpl, which keeps id/value pairs.
	 */
	@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties;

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

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public boolean isSetProperty() {
		return property != null;
	}

	public String getForeignProperty() {
		return foreignProperty;
	}

	public void setForeignProperty(String foreignProperty) {
		this.foreignProperty = foreignProperty;
	}

	public boolean isSetForeignProperty() {
		return foreignProperty != null;
	}

	/**
	 * A missing attribute reads as false. For example, sortable="true" gives true; with no
	 * attribute this returns false and isSetSortable is also false.
	 */
	public boolean isSortable() {
		return sortable != null && sortable.booleanValue();
	}

	/**
	 * Boxes the primitive, so after any call isSetSortable returns true, even when the value set
	 * is false.
	 */
	public void setSortable(boolean sortable) {
		this.sortable = Boolean.valueOf(sortable);
	}

	public boolean isSetSortable() {
		return sortable != null;
	}

	public Object getVisible() {
		return visible;
	}

	public void setVisible(Object visible) {
		this.visible = visible;
	}

	public boolean isSetVisible() {
		return visible != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.Link getLink() {
		return link;
	}

	public void setLink(com.elbedor.portalnode.genericmodules.object.jaxb.Link link) {
		this.link = link;
	}

	public boolean isSetLink() {
		return link != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.LinkList getLinks() {
		return links;
	}

	public void setLinks(com.elbedor.portalnode.genericmodules.object.jaxb.LinkList links) {
		this.links = links;
	}

	public boolean isSetLinks() {
		return links != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.Actions getActionContainer() {
		return actionContainer;
	}

	public void setActionContainer(com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer) {
		this.actionContainer = actionContainer;
	}

	public boolean isSetActionContainer() {
		return actionContainer != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType getProperties() {
		return properties;
	}

	public void setProperties(com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties) {
		this.properties = properties;
	}

	public boolean isSetProperties() {
		return properties != null;
	}
}
