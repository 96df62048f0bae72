package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element datecomponent.
 */
public class DateComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "help")
	protected String help;

	@XmlAttribute(name = "class")
	protected String componentClass;

	@XmlAttribute(name = "property")
	protected String property;

	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "enabled", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object enabled;

	@XmlElement(name = "optional", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object optional;

	@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties;

	@XmlAttribute(name = "dateformat")
	protected String dateformat;

	@XmlAttribute(name = "dateformatterid")
	protected String dateformatterid;

	@XmlAttribute(name = "formatdescription")
	protected String formatDescription;

	@XmlAttribute(name = "mindate")
	protected String mindate;

	@XmlAttribute(name = "maxdate")
	protected String maxdate;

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

	public com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType getProperties() {
		return properties;
	}

	public void setProperties(com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties) {
		this.properties = properties;
	}

	public boolean isSetProperties() {
		return properties != null;
	}

	public String getDateformat() {
		return dateformat;
	}

	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}

	public boolean isSetDateformat() {
		return dateformat != null;
	}

	public String getDateformatterid() {
		return dateformatterid;
	}

	public void setDateformatterid(String dateformatterid) {
		this.dateformatterid = dateformatterid;
	}

	public boolean isSetDateformatterid() {
		return dateformatterid != null;
	}

	public String getFormatDescription() {
		return formatDescription;
	}

	public void setFormatDescription(String formatDescription) {
		this.formatDescription = formatDescription;
	}

	public boolean isSetFormatDescription() {
		return formatDescription != null;
	}

	public String getMindate() {
		return mindate;
	}

	public void setMindate(String mindate) {
		this.mindate = mindate;
	}

	public boolean isSetMindate() {
		return mindate != null;
	}

	public String getMaxdate() {
		return maxdate;
	}

	public void setMaxdate(String maxdate) {
		this.maxdate = maxdate;
	}

	public boolean isSetMaxdate() {
		return maxdate != null;
	}
}
