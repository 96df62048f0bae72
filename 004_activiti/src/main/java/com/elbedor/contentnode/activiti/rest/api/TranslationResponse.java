/*
 * Splits a translation map into separate core and custom properties, read by namespace key; the
 * maps are held by reference, not copied.
 */
package com.elbedor.contentnode.activiti.rest.api;

import com.elbedor.contentnode.activiti.i18n.TranslationManager;

import java.util.Map;

public class TranslationResponse {
	protected Map<String, String> core;
	protected Map<String, String> custom;

	public TranslationResponse(Map<String, Map<String, String>> translations) {
		core = translations.get(TranslationManager.CORE_NAMESPACE);
		custom = translations.get(TranslationManager.CUSTOM_NAMESPACE);
	}

	public Map<String, String> getCore() {
		return core;
	}

	public Map<String, String> getCustom() {
		return custom;
	}

}
