package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.portlet.PortletRequestContext;

/**
 * Children shown as tabs: only the active tab is rendered (entry activetab).
 */
public class TabComponent extends CollectionComponent {

	/**
	 * Create an instance
	 * @param id id
	 */
	public TabComponent(String id) {
		super(id);
	}

	/**
	 * @param tab name of the child to show
	 */
	public void setActiveTab(String tab) {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("activetab"), null, tab);
	}

	/**
	 * @return name of the shown child (the first one by default)
	 */
	public String getActiveTab() {
		String tab = PortletRequestContext.getCustomizableString(getSessionPropertyName("activetab"), null);

		return tab != null || getComponentNames().isEmpty() ? tab : (String) getComponentNames().iterator().next();
	}

	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = getRenderData("tabs", style);
		String active = getActiveTab();
		FormComponent child = active != null ? getComponent(active) : null;

		data.put("tabs", getComponentNames());
		data.put("activetab", active);
		data.put("content", child != null ? child.render(prefix.getPrefixer(active), style) : null);
		return data;
	}
}
