package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElementInfo;

/**
 * One error of a component field; prints as the error text.
 */
public class ComponentErrorInfo {
	private FormElementInfo info;

	private I18nString label;

	private String field;

	private I18nString text;

	/**
	 * Create an instance
	 * @param info information about the component
	 * @param label label of the component
	 * @param field field name ("" for the component)
	 * @param text error text
	 */
	public ComponentErrorInfo(FormElementInfo info, I18nString label, String field, I18nString text) {
		this.info = info;
		this.label = label;
		this.field = field;
		this.text = text;
	}

	public FormElementInfo getInfo() {
		return info;
	}

	public I18nString getLabel() {
		return label;
	}

	public String getField() {
		return field;
	}

	public I18nString getText() {
		return text;
	}

	public String toString() {
		return String.valueOf(text);
	}
}
