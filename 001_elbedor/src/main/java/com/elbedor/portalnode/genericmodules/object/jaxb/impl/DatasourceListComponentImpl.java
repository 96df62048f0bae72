/*
 * Binds a datasourcelistcomponent: the id and class attributes plus a settings element
 * unmarshalled into DSListSettings. Each value has a getter, a setter and an isSet check that is
 * true only when the value is non-null.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element datasourcelistcomponent.
 */
public class DatasourceListComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	/**
	 * Stored as componentClass because class is a reserved word in Java; the XML attribute is
	 * still named class.
	 */
	@XmlAttribute(name = "class")
	protected String componentClass;

	/**
	 * Null when the settings element is missing, and isSetSettings then reports false.
	 */
	@XmlElement(name = "settings")
	protected com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.DSListSettings settings;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSetId() {
		return id != null;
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

	public com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.DSListSettings getSettings() {
		return settings;
	}

	public void setSettings(com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.DSListSettings settings) {
		this.settings = settings;
	}

	public boolean isSetSettings() {
		return settings != null;
	}
}
