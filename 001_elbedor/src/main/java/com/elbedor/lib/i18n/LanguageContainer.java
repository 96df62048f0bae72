package com.elbedor.lib.i18n;

import com.elbedor.api.lib.i18n.Language;

/**
 * Holds the current language of a portal.
 */
public class LanguageContainer implements LanguageProvider {

	private Language language;

	/**
	 * @param language initial language
	 */
	public LanguageContainer(Language language) {
		this.language = language;
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * @param language new language
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}
}
