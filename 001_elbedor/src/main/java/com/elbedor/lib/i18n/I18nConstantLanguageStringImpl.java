package com.elbedor.lib.i18n;

import com.elbedor.api.lib.i18n.Language;

/**
 * Translatable string in a fixed language.
 */
public class I18nConstantLanguageStringImpl extends I18nStringImpl {

	private Language language;

	/**
	 * @param key dictionary key
	 * @param language language
	 */
	public I18nConstantLanguageStringImpl(String key, Language language) {
		super(key, null);
		this.language = language;
	}

	protected Language getLanguage() {
		return language;
	}
}
