package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collections;
import java.util.List;

/**
 * Shows the feedback of actions (template FeedbackComponent, entry feedback); the feedback is shown
 * once.
 */
public class FeedbackComponent extends AbstractComponent {

	/**
	 * Create an instance
	 * @param id id
	 */
	public FeedbackComponent(String id) {
		super(id);
	}

	/**
	 * @param feedback feedback text
	 */
	public void setFeedback(I18nString feedback) {
		PortletRequestContext.setCustomizableProperty(getSessionPropertyName("feedback"), null, feedback);
	}

	public List getFieldNames() {
		return Collections.EMPTY_LIST;
	}

	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = getRenderData("feedback", style);

		data.put("feedback", PortletRequestContext.getCustomizableI18nString(getSessionPropertyName("feedback"), null));
		setFeedback(null);
		return data;
	}
}
