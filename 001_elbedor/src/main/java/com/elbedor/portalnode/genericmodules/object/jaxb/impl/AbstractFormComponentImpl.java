/*
 * Holds the attributes and child elements that the form component bindings share, bound directly
 * to fields through JAXB annotations. Every field has a getter, a setter and an isSet test that is
 * true when the field is non-null. Visible, enabled and optional are declared as Object but are
 * unmarshalled as generator PBoolean instances, which is why TextComponentGenerator checks their
 * type before it uses them. Properties are unmarshalled into ComponentPropertiesTypeImpl and read
 * as the ComponentPropertiesType interface.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of what the form components textcomponent, datecomponent and datasourceselectcomponent have in common:
 * id, label, help, class and property, and the elements visible, enabled, optional and properties.
 */
public abstract class AbstractFormComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "help")
	protected String help;

	/**
	 * The XML attribute "class" is bound to componentClass, since class cannot be a Java field
	 * name.
	 */
	@XmlAttribute(name = "class")
	protected String componentClass;

	/**
	 * Name of the object attribute the component edits; TextComponentGenerator falls back to id
	 * when this is unset.
	 */
	@XmlAttribute(name = "property")
	protected String property;

	/**
	 * The type element tells JAXB which class to create for this Object field; the same holds for
	 * enabled and optional.
	 */
	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "enabled", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object enabled;

	@XmlElement(name = "optional", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object optional;

	@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Like every isSet method here, this only tests for null, so an empty attribute such as id=""
	 * counts as set.
	 */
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

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public boolean isSetHelp() {
		return help != null;
	}

	public String getComponentClass() {
		return componentClass;
	}

	public void setComponentClass(String componentClass) {
		this.componentClass = componentClass;
	}

	public boolean isSetComponentClass() {
		return componentClass != null;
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

	public Object getVisible() {
		return visible;
	}

	public void setVisible(Object visible) {
		this.visible = visible;
	}

	public boolean isSetVisible() {
		return visible != null;
	}

	public Object getEnabled() {
		return enabled;
	}

	public void setEnabled(Object enabled) {
		this.enabled = enabled;
	}

	public boolean isSetEnabled() {
		return enabled != null;
	}

	public Object getOptional() {
		return optional;
	}

	public void setOptional(Object optional) {
		this.optional = optional;
	}

	public boolean isSetOptional() {
		return optional != null;
	}

	/**
	 * Null when the element is absent; TextComponentGenerator only reads the property list after
	 * isSetProperties returns true.
	 */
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
