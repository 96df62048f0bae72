package com.elbedor.portalnode.genericmodules.plugins.form.render;

import java.util.HashMap;

/**
 * Data of a rendered form element; printing it renders it with its template.
 */
public class FormRenderData extends HashMap {
	private static final long serialVersionUID = 1L;

	/**
	 * render data of an element that renders nothing
	 */
	public final static FormRenderData EMPTY_RENDER_DATA = new FormRenderData(null, null);

	private transient FormTemplateProcessor templateProcessor;

	private String templateName;

	/**
	 * Create an instance
	 * @param templateProcessor template processor (null renders nothing)
	 * @param templateName template name
	 */
	public FormRenderData(FormTemplateProcessor templateProcessor, String templateName) {
		this.templateProcessor = templateProcessor;
		this.templateName = templateName;
	}

	/**
	 * @return name of the template
	 */
	public String getTemplateName() {
		return templateName;
	}

	/**
	 * @return the rendered element
	 */
	public String toString() {
		return templateProcessor != null ? templateProcessor.getFormOutput(this, templateName) : "";
	}
}
