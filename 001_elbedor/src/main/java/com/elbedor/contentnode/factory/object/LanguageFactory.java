package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.ContentLanguage;

/**
 * Factory of content languages.
 */
public class LanguageFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public LanguageFactory(String configKey) {
		super(configKey);
		provide(ContentLanguage.class, ContentLanguage.TYPE_CONTENTLANGUAGE, "contentgroup", ContentLanguage::new);
	}
}
