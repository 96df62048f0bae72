/*
 * Renders a text input, or a textarea when multiLine is set, filled with the element's current
 * value escaped for HTML.
 */
package com.elbedor.portalnode.module.plugin.Form;

/**
 * A text input (or text area).
 */
public class Textfield extends AbstractFormElement {
	private boolean multiLine;

	public Textfield(String name, String value) {
		super(name);
		setValues(new String[] { value });
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	public String render() {
		// A textarea carries the value as its content instead of a value attribute.
		return multiLine ? "<textarea name=\"" + escape(name) + "\">" + escape(getValue()) + "</textarea>"
				: "<input type=\"text\" name=\"" + escape(name) + "\" value=\"" + escape(getValue()) + "\"/>";
	}
}
