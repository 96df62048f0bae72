package com.elbedor.portalnode.genericmodules.plugins.form.component.tree;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.portalnode.genericmodules.object.generator.PBoolean;

import java.util.Map;

import javax.portlet.PortletURL;

/**
 * An action offered on one node of a tree: id, label, link and the rules (evaluated on the node's
 * object) that enable and show it.
 */
public class NodeAction {

	private String id;

	private I18nString label;

	private PortletURL url;

	private PBoolean enabledRule;

	private PBoolean visibleRule;

	private Map properties;

	/**
	 * the object of the node
	 */
	private com.elbedor.api.lib.resolving.Resolvable object;

	/**
	 * Create an instance
	 * @param id id of the action
	 * @param label label
	 * @param url link that runs the action on the node
	 * @param enabledRule rule that enables the action (null: enabled)
	 * @param visibleRule rule that shows the action (null: visible)
	 * @param properties configured properties
	 */
	public NodeAction(String id, I18nString label, PortletURL url, PBoolean enabledRule, PBoolean visibleRule, Map properties) {
		this.id = id;
		this.label = label;
		this.url = url;
		this.enabledRule = enabledRule;
		this.visibleRule = visibleRule;
		this.properties = properties;
	}

	/**
	 * Set the object of the node the rules are evaluated on
	 * @param object object of the node
	 */
	void setObject(com.elbedor.api.lib.resolving.Resolvable object) {
		this.object = object;
	}

	public String getId() {
		return id;
	}

	public I18nString getLabel() {
		return label;
	}

	public PortletURL getUrl() {
		return url;
	}

	/**
	 * @return true when the action is enabled for the node's object
	 */
	public boolean isEnabled() {
		return enabledRule == null || enabledRule.getBoolValue(object);
	}

	/**
	 * @return true when the action is shown for the node's object
	 */
	public boolean isVisible() {
		return visibleRule == null || visibleRule.getBoolValue(object);
	}

	public Map getProperties() {
		return properties;
	}
}
