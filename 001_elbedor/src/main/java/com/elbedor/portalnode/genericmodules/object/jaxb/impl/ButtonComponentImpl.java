/*
 * Binds a button element: the id, help and class attributes, a label element, visible and enabled
 * flags, an optional errorcheck block and the actions the button runs. Each value has a getter, a
 * setter and an isSet check that is true only when the XML supplied it (non-null).
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element buttoncomponent: a button running actions.
 */
public class ButtonComponentImpl {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlElement(name = "label")
	protected String label;

	@XmlAttribute(name = "help")
	protected String help;

	@XmlAttribute(name = "class")
	protected String componentClass;

	/**
	 * Declared as Object but bound as PBoolean, so callers must cast or inspect the runtime type.
	 * Null means the element was absent; the same holds for enabled below.
	 */
	@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object visible;

	@XmlElement(name = "enabled", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
	protected Object enabled;

	/**
	 * Optional; when it is null, isSetErrorcheck is false.
	 */
	@XmlElement(name = "errorcheck")
	protected ErrorcheckTypeImpl errorcheck;

	/**
	 * The actions element is unmarshalled into an ActionSequenceInvoker, although the field is
	 * typed by the Actions interface.
	 */
	@XmlElement(name = "actions", type = com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker.class)
	protected com.elbedor.portalnode.genericmodules.object.jaxb.Actions actionContainer;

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

	public ErrorcheckTypeImpl getErrorcheck() {
		return errorcheck;
	}

	public void setErrorcheck(ErrorcheckTypeImpl errorcheck) {
		this.errorcheck = errorcheck;
	}

	public boolean isSetErrorcheck() {
		return errorcheck != null;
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

	/**
	 * Binding of the element errorcheck: whether (value) and which component (component) is checked
	 * for errors before the actions run.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ErrorcheckTypeImpl {
		/**
		 * Names the component that is checked; null when the attribute is missing.
		 */
		@XmlAttribute(name = "component")
		protected String component;

		/**
		 * Bound to the element's text. As a primitive it holds false in a fresh instance until the
		 * text or setValue sets it.
		 */
		@XmlValue
		protected boolean value;

		public String getComponent() {
			return component;
		}

		public void setComponent(String component) {
			this.component = component;
		}

		public boolean isValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}
	}
}
