package com.elbedor.portalnode.genericmodules.plugins.form;

import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

/**
 * Information about a form element for the templates.
 */
public interface FormElementInfo {

	/**
	 * @return id of the element
	 */
	String getId();

	/**
	 * @param renderData the render data of the element
	 */
	void setRenderData(FormRenderData renderData);

	/**
	 * @return the render data of the element (may be null)
	 */
	FormRenderData getRenderData();
}
