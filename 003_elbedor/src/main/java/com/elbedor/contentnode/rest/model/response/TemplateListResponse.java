package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Template;
import java.util.List;

/**
 * List of templates
 */
public class TemplateListResponse extends AbstractListResponse<Template> {
	private static final long serialVersionUID = 2665416381L;

	/**
	 * Get the templates (the items of the list)
	 * @return templates
	 */
	public List<Template> getTemplates() {
		return getItems();
	}

	/**
	 * Set the templates (the items of the list)
	 * @param templates templates
	 */
	public void setTemplates(List<Template> templates) {
		setItems(templates);
	}
}
