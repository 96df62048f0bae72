package com.elbedor.lib.i18n;

import com.elbedor.api.lib.i18n.Language;

/**
 * Provides the current language.
 */
public interface LanguageProvider {

	/**
	 * @return the current language
	 */
	Language getLanguage();
}
