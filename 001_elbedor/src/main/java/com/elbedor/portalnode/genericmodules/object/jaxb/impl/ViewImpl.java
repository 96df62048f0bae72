/*
 * Binds one view: id, label, class and doubleclickprotection attributes, an optional
 * defaultbuttons child, a settings list and a children list. JAXB sorts child elements by name:
 * viewreference, the rules, viewfollower, onview, onload, properties and callableactions go into
 * settings, component elements into children, each list keeping document order with each entry's
 * class chosen from its element name. Callers therefore walk mixed raw lists and test the type of
 * each entry.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element view: attributes, settings (references, rules, actions, properties), default buttons and the components.
 */
public class ViewImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.View {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "label")
	protected String label;

	@XmlAttribute(name = "class")
	protected String viewClass;

	/**
	 * Boolean wrapper so a missing attribute stays null; isDoubleclickprotection reads null as
	 * false and isSetDoubleclickprotection tells the two cases apart.
	 */
	@XmlAttribute(name = "doubleclickprotection")
	protected Boolean doubleclickprotection;

	/**
	 * Null when the view has no defaultbuttons element.
	 */
	@XmlElement(name = "defaultbuttons")
	protected DefaultbuttonsTypeImpl defaultButtonContainer;

	/**
	 * Eight setting names; repeated elements such as several viewreference entries are all kept,
	 * interleaved with the other settings in the order written.
	 */
	@XmlElements({ @XmlElement(name = "viewreference", type = ViewNodesViewreferenceImpl.class),
			@XmlElement(name = "vieweditrule", type = ViewNodesVieweditruleImpl.class),
			@XmlElement(name = "viewaddrule", type = ViewNodesViewaddruleImpl.class),
			@XmlElement(name = "viewfollower", type = ViewNodesViewfollowerImpl.class),
			@XmlElement(name = "onview", type = ViewNodesOnviewImpl.class), @XmlElement(name = "onload", type = ViewNodesOnloadImpl.class),
			@XmlElement(name = "properties", type = ComponentPropertiesTypeImpl.class),
			@XmlElement(name = "callableactions", type = com.elbedor.portalnode.genericmodules.object.generator.CallableActionsInvoker.class) })
	protected java.util.List settings = new java.util.ArrayList();

	/**
	 * Ten component names; unlike listcomponent content, this list takes datasourcetreecomponent
	 * and feedbackcomponent but not numbercomponent or textareacomponent.
	 */
	@XmlElements({ @XmlElement(name = "textcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.TextComponentGenerator.class),
			@XmlElement(name = "buttoncomponent", type = com.elbedor.portalnode.genericmodules.object.generator.ButtonComponentGenerator.class),
			@XmlElement(name = "nestedformcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.NestedFormComponentGenerator.class),
			@XmlElement(name = "datasourcelistcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DatasourceListCompGenerator.class),
			@XmlElement(name = "datasourcetreecomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DatasourceTreeCompGenerator.class),
			@XmlElement(name = "datasourceselectcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DSSelectCompGenerator.class),
			@XmlElement(name = "datecomponent", type = com.elbedor.portalnode.genericmodules.object.generator.DateComponentGenerator.class),
			@XmlElement(name = "listcomponent", type = AnyComponentListcomponentImpl.class),
			@XmlElement(name = "labelcomponent", type = AnyComponentLabelcomponentImpl.class),
			@XmlElement(name = "feedbackcomponent", type = com.elbedor.portalnode.genericmodules.object.generator.FeedbackComponentGenerator.class) })
	protected java.util.List children = new java.util.ArrayList();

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

	public String getViewClass() {
		return viewClass;
	}

	public void setViewClass(String viewClass) {
		this.viewClass = viewClass;
	}

	public boolean isSetViewClass() {
		return viewClass != null;
	}

	public boolean isDoubleclickprotection() {
		return doubleclickprotection != null && doubleclickprotection.booleanValue();
	}

	/**
	 * Stores an explicit Boolean even for false, so after this call isSetDoubleclickprotection is
	 * true and the attribute is written when marshalling.
	 */
	public void setDoubleclickprotection(boolean doubleclickprotection) {
		this.doubleclickprotection = Boolean.valueOf(doubleclickprotection);
	}

	public boolean isSetDoubleclickprotection() {
		return doubleclickprotection != null;
	}

	public DefaultbuttonsTypeImpl getDefaultButtonContainer() {
		return defaultButtonContainer;
	}

	public void setDefaultButtonContainer(DefaultbuttonsTypeImpl defaultButtonContainer) {
		this.defaultButtonContainer = defaultButtonContainer;
	}

	public boolean isSetDefaultButtonContainer() {
		return defaultButtonContainer != null;
	}

	public java.util.List getSettings() {
		return settings;
	}

	/**
	 * False for an empty list as well as for null; both lists start empty, so a freshly
	 * constructed view reports neither as set.
	 */
	public boolean isSetSettings() {
		return settings != null && !settings.isEmpty();
	}

	public java.util.List getChildren() {
		return children;
	}

	public boolean isSetChildren() {
		return children != null && !children.isEmpty();
	}

	/**
	 * Binding of the element defaultbuttons.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DefaultbuttonsTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.View.DefaultbuttonsType {
		/**
		 * Each button element becomes a ButtonTypeImpl; the list starts empty and is returned
		 * live.
		 */
		@XmlElement(name = "button", type = ButtonTypeImpl.class)
		protected java.util.List buttons = new java.util.ArrayList();

		public java.util.List getButtons() {
			return buttons;
		}
	}

	/**
	 * Binding of the element button of defaultbuttons.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ButtonTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.View.DefaultbuttonsType.ButtonType {
		/**
		 * Buttons are read-only here: there are no setters, only getters and presence checks for
		 * label, visible and enabled.
		 */
		@XmlAttribute(name = "id")
		protected String id;

		@XmlAttribute(name = "label")
		protected String label;

		/**
		 * Both conditions are typed Object yet read into the PBoolean generator class; each is
		 * null when its element is missing.
		 */
		@XmlElement(name = "visible", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
		protected Object visible;

		@XmlElement(name = "enabled", type = com.elbedor.portalnode.genericmodules.object.generator.PBoolean.class)
		protected Object enabled;

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public boolean isSetLabel() {
			return label != null;
		}

		public Object getVisible() {
			return visible;
		}

		public boolean isSetVisible() {
			return visible != null;
		}

		public Object getEnabled() {
			return enabled;
		}

		public boolean isSetEnabled() {
			return enabled != null;
		}
	}
}
