/*
 * A check box that is shown as checked while its current value is "1".
 */
package com.elbedor.portalnode.module.plugin.Form;

/**
 * A check box (value "1" when checked).
 */
public class Checkbox extends AbstractFormElement {

	public Checkbox(String name, boolean checked) {
		super(name);
		setValues(checked ? new String[] { "1" } : new String[0]);
	}

	/**
	 * After setInputValues(null) the initial state is shown again; an empty posted array shows the
	 * box unchecked.
	 */
	public String render() {
		return "<input type=\"checkbox\" name=\"" + escape(name) + "\" value=\"1\"" + ("1".equals(getValue()) ? " checked=\"checked\"" : "") + "/>";
	}
}
