package com.elbedor.portalnode.genericmodules.plugins.form.settings;

import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;

/**
 * Two boolean settings combined with AND ({@link #AND}) or OR ({@link #OR}).
 */
public class CombinedBoolSettings implements FormBoolSettings {

	/**
	 * both must be true
	 */
	public final static int AND = 1;

	/**
	 * one must be true
	 */
	public final static int OR = 2;

	private FormBoolSettings first;

	private int operator;

	private FormBoolSettings second;

	/**
	 * Create an instance
	 * @param first first setting
	 * @param operator {@link #AND} or {@link #OR}
	 * @param second second setting
	 */
	public CombinedBoolSettings(FormBoolSettings first, int operator, FormBoolSettings second) {
		this.first = first;
		this.operator = operator;
		this.second = second;
	}

	/**
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings#getBoolValue(com.elbedor.portalnode.genericmodules.plugins.form.FormElement)
	 */
	public boolean getBoolValue(FormElement formElement) {
		if (operator == OR) {
			return first.getBoolValue(formElement) || second.getBoolValue(formElement);
		}
		return first.getBoolValue(formElement) && second.getBoolValue(formElement);
	}
}
