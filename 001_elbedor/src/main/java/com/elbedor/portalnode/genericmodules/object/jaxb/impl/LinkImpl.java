/*
 * Maps a link element onto fields: the attributes view, action and rule become strings, and an
 * optional sets child holds a list of set entries, each carrying component, filterrule,
 * filterlabel and activetab attributes. Binding is by field, so JAXB fills the fields directly and
 * the getters only read them; each isSet method reports whether a value was present through a
 * plain null check.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element link.
 */
public class LinkImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.Link {

	@XmlAttribute(name = "view")
	protected String viewId;

	@XmlAttribute(name = "action")
	protected String action;

	@XmlAttribute(name = "rule")
	protected String rule;

	/**
	 * Null when the link has no sets element, in which case isSetSets returns false and getSets
	 * returns null.
	 */
	@XmlElement(name = "sets")
	protected SetsTypeImpl sets;

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public boolean isSetViewId() {
		return viewId != null;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isSetAction() {
		return action != null;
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

	public SetsTypeImpl getSets() {
		return sets;
	}

	public void setSets(SetsTypeImpl sets) {
		this.sets = sets;
	}

	public boolean isSetSets() {
		return sets != null;
	}

	/**
	 * Binding of the element sets.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SetsTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.Link.SetsType {
		/**
		 * Raw list whose entries are read as SetTypeImpl; it starts empty and the getter hands out
		 * the live list, so a caller adding to it changes the link itself.
		 */
		@XmlElement(name = "set", type = SetTypeImpl.class)
		protected java.util.List set = new java.util.ArrayList();

		public java.util.List getSet() {
			return set;
		}
	}

	/**
	 * Binding of the element set (attributes component, filterrule, filterlabel, activetab).
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SetTypeImpl implements com.elbedor.portalnode.genericmodules.object.jaxb.Link.SetsType.SetType {
		/**
		 * These four attributes have no setters, so they are filled only by unmarshalling and stay
		 * null when the attribute is absent.
		 */
		@XmlAttribute(name = "component")
		protected String component;

		@XmlAttribute(name = "filterrule")
		protected String filterRule;

		@XmlAttribute(name = "filterlabel")
		protected String filterLabel;

		@XmlAttribute(name = "activetab")
		protected String activeTab;

		public String getComponent() {
			return component;
		}

		public boolean isSetComponent() {
			return component != null;
		}

		public String getFilterRule() {
			return filterRule;
		}

		public boolean isSetFilterRule() {
			return filterRule != null;
		}

		public String getFilterLabel() {
			return filterLabel;
		}

		public boolean isSetFilterLabel() {
			return filterLabel != null;
		}

		public String getActiveTab() {
			return activeTab;
		}

		public boolean isSetActiveTab() {
			return activeTab != null;
		}
	}
}
