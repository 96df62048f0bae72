package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Template;

/**
 * Response holding one template
 */
public class TemplateLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 4193378138L;

	private Template template;

	/**
	 * Get the template
	 * @return template
	 */
	public Template getTemplate() {
		return template;
	}

	/**
	 * Set the template
	 * @param template template
	 */
	public void setTemplate(Template template) {
		this.template = template;
	}
}
