package com.elbedor.portalnode.genericmodules.plugins.form.render;

import java.util.Map;

/**
 * Renders forms and form elements with templates.
 */
public interface FormTemplateProcessor {

	/**
	 * @return information about the form for the templates (name, enctype, renderkey)
	 */
	Object getFormInfo();

	/**
	 * Render a template
	 * @param data data of the template
	 * @param templateName name of the template (null for the form template)
	 * @return output
	 */
	String getFormOutput(Map data, String templateName);
}
