package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.Form;

/**
 * Factory of forms.
 */
public class FormFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public FormFactory(String configKey) {
		super(configKey);
		provide(Form.class, Form.TYPE_FORM, "form", Form::new);
	}
}
