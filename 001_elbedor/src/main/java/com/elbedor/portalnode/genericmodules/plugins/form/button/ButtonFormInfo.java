package com.elbedor.portalnode.genericmodules.plugins.form.button;

import com.elbedor.portalnode.genericmodules.plugins.form.FormElementInfo;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

/**
 * Information about a button for the templates.
 */
public class ButtonFormInfo implements FormElementInfo {
	private DefaultButton button;

	private FormRenderData renderData;

	/**
	 * Create an instance
	 * @param button button
	 */
	public ButtonFormInfo(DefaultButton button) {
		this.button = button;
	}

	public String getId() {
		return button.getId();
	}

	public void setRenderData(FormRenderData renderData) {
		this.renderData = renderData;
	}

	public FormRenderData getRenderData() {
		return renderData;
	}

	/**
	 * @return the button
	 */
	public DefaultButton getButton() {
		return button;
	}
}
