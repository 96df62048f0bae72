/*
 * Exposes the portal's current language as resolvable properties, and setting "id" or "code"
 * switches it. Every read asks the portal again, so values follow language changes made elsewhere.
 */
package com.elbedor.portalnode.language;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.portalnode.portal.Portal;

/**
 * $portal.language: the current language of the portal (id, code, locale, name); setting
 * "id" (or "code") switches the language.
 */
public class PortalLanguageResolver implements Changeable {

	private Portal portal;

	/**
	 * @param portal portal
	 */
	public PortalLanguageResolver(Portal portal) {
		this.portal = portal;
	}

	public Object getProperty(String key) {
		Language language = portal.getLanguage();
		// Without a current language, every key resolves to null.
		if (language == null) {
			return null;
		}
		if ("id".equals(key) || "code".equals(key)) {
			return language.getId();
		}
		if ("locale".equals(key)) {
			return language.getLocale();
		}
		if ("name".equals(key)) {
			// The name is given in the language itself, e.g. a German locale gives "Deutsch";
			// without a locale, the id is used.
			return language.getLocale() != null ? language.getLocale().getDisplayLanguage(language.getLocale()) : language.getId();
		}
		return null;
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return true;
	}

	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		if ("id".equals(name) || "code".equals(name)) {
			portal.setLanguage(ObjectTransformer.getString(value, null));
			return true;
		}
		return false;
	}

	public String toString() {
		return portal.getLanguageId();
	}
}
