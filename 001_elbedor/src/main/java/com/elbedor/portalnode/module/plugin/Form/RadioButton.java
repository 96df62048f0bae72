/*
 * Renders one labelled radio input per stored value, all sharing the element's name, and checks
 * the one equal to the first posted input value.
 */
package com.elbedor.portalnode.module.plugin.Form;

/**
 * Radio buttons, one per value; the posted value is checked.
 */
public class RadioButton extends AbstractFormElement {

	public RadioButton(String name, String value) {
		super(name);
		setValues(new String[] { value });
	}

	public String render() {
		StringBuilder out = new StringBuilder();
		// When no value was posted, every button stays unchecked.
		String selected = inputValues != null && inputValues.length > 0 ? inputValues[0] : null;

		for (String value : values) {
			out.append("<label><input type=\"radio\" name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\"")
					.append(value.equals(selected) ? " checked=\"checked\"" : "").append("/>").append(escape(value)).append("</label>");
		}
		return out.toString();
	}
}
