package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.portalnode.genericmodules.plugins.form.FormElementInfo;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.util.List;

/**
 * Information about a component and its errors for the templates.
 */
public class ComponentElementInfoImpl implements FormElementInfo {
	private AbstractComponent component;

	private List errors;

	private FormRenderData renderData;

	/**
	 * Create an instance
	 * @param component component
	 * @param errors list of {@link ComponentErrorInfo}
	 */
	public ComponentElementInfoImpl(AbstractComponent component, List errors) {
		this.component = component;
		this.errors = errors;
	}

	public String getId() {
		return component.getId();
	}

	public AbstractComponent getComponent() {
		return component;
	}

	public List getErrors() {
		return errors;
	}

	public void setRenderData(FormRenderData renderData) {
		this.renderData = renderData;
	}

	public FormRenderData getRenderData() {
		return renderData;
	}
}
