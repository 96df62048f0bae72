package com.elbedor.portalnode.genericmodules.plugins.form.settings;

import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;

import java.io.Serializable;

/**
 * A boolean setting of a form element, evaluated per element.
 */
public interface FormBoolSettings {

	/**
	 * always true
	 */
	FormBoolSettings TRUE = new Constant(true);

	/**
	 * always false
	 */
	FormBoolSettings FALSE = new Constant(false);

	/**
	 * @param formElement element
	 * @return the value for the element
	 */
	boolean getBoolValue(FormElement formElement);

	/**
	 * A constant setting.
	 */
	final class Constant implements FormBoolSettings, Serializable {
		private static final long serialVersionUID = 1L;

		private final boolean value;

		private Constant(boolean value) {
			this.value = value;
		}

		public boolean getBoolValue(FormElement formElement) {
			return value;
		}

		private Object readResolve() {
			return value ? TRUE : FALSE;
		}
	}
}
