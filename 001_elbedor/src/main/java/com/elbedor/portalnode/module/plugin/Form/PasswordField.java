package com.elbedor.portalnode.module.plugin.Form;

/**
 * A password input (never shows a value).
 */
public class PasswordField extends AbstractFormElement {

	public PasswordField(String name) {
		super(name);
	}

	public String render() {
		return "<input type=\"password\" name=\"" + escape(name) + "\"/>";
	}
}
