/*
 * Binds one nodeaction of a datasource tree. It holds the id and label attributes, enabled and
 * visible flags bound as PBoolean, free properties and an actions block bound as
 * ActionSequenceInvoker. The class offers only getters, with isSet checks for the flags and the
 * properties.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element nodeaction (attributes id, label, elements enabled, visible, properties, actions).
 */
public class DatasourceTreeNodeActionImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.DatasourceTreeNodeAction {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	/**
	 * Typed Object, so callers receive the PBoolean instance, or null when enabled was absent;
	 * visible below works the same way.
	 */
	@XmlElement(name = "enabled", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object enabled;

	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType properties;

	/**
	 * Unmarshalled into ActionSequenceInvoker. getActionContainer returns null when the nodeaction
	 * has no actions element.
	 */
	@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Object getEnabled() {
		return enabled;
	}

	public boolean isSetEnabled() {
		return enabled != null;
	}

	public Object getVisible() {
		return visible;
	}

	public boolean isSetVisible() {
		return visible != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType getProperties() {
		return properties;
	}

	public boolean isSetProperties() {
		return properties != null;
	}

	public com.elbedor.portalnode.genericmodules.object.jaxb.Actions getActionContainer() {
		return actionContainer;
	}
}
