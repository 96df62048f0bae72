package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.MarkupLanguage;

/**
 * Factory of markup languages.
 */
public class MarkupLanguageFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public MarkupLanguageFactory(String configKey) {
		super(configKey);
		provide(MarkupLanguage.class, MarkupLanguage.TYPE_ML, "ml", MarkupLanguage::new);
	}
}
