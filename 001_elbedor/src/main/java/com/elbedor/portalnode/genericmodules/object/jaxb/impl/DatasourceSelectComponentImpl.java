package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element datasourceselectcomponent: a selection of objects of a datasource.
 */
public class DatasourceSelectComponentImpl {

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

	@XmlAttribute(name = "datasource")
	protected String datasource;

	@XmlElement(name = "rule")
	protected String rule;

	@XmlAttribute(name = "nameattribute")
	protected String nameAttribute;

	@XmlAttribute(name = "valueattribute")
	protected String valueAttribute;

	@XmlAttribute(name = "sortby")
	protected String sortBy;

	@XmlAttribute(name = "sortorder")
	protected String sortOrder;

	@XmlAttribute(name = "multivalue")
	protected Boolean multivalue;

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

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public boolean isSetDatasource() {
		return datasource != null;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public boolean isSetRule() {
		return rule != null;
	}

	public String getNameAttribute() {
		return nameAttribute;
	}

	public void setNameAttribute(String nameAttribute) {
		this.nameAttribute = nameAttribute;
	}

	public boolean isSetNameAttribute() {
		return nameAttribute != null;
	}

	public String getValueAttribute() {
		return valueAttribute;
	}

	public void setValueAttribute(String valueAttribute) {
		this.valueAttribute = valueAttribute;
	}

	public boolean isSetValueAttribute() {
		return valueAttribute != null;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public boolean isSetSortBy() {
		return sortBy != null;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isSetSortOrder() {
		return sortOrder != null;
	}

	public boolean isMultivalue() {
		return multivalue != null && multivalue.booleanValue();
	}

	public void setMultivalue(boolean multivalue) {
		this.multivalue = Boolean.valueOf(multivalue);
	}

	public boolean isSetMultivalue() {
		return multivalue != null;
	}
}
