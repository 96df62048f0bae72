package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Template;

/**
 * Factory of templates.
 */
public class TemplateFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public TemplateFactory(String configKey) {
		super(configKey);
		provide(Template.class, Template.TYPE_TEMPLATE, "template", Template::new);
	}
}
