/*
 * Renders a named HTML select with one option per stored value, marking the option equal to the
 * posted input as selected.
 */
package com.elbedor.portalnode.module.plugin.Form;

/**
 * A selection of the values (list or drop down); the posted value is selected.
 */
public class ListBox extends AbstractFormElement {
	private boolean dropDown;

	private int rows = 5;

	public ListBox(String name, String[] values) {
		super(name);
		setValues(values);
	}

	public void setDropDown(boolean dropDown) {
		this.dropDown = dropDown;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public String render() {
		// Without dropDown the size attribute shows rows entries at once, five by default, while a
		// drop-down leaves it out.
		StringBuilder out = new StringBuilder("<select name=\"" + escape(name) + "\"" + (dropDown ? "" : " size=\"" + rows + "\"") + ">");
		// Only the first posted value is compared, so with no input no option is selected.
		String selected = inputValues != null && inputValues.length > 0 ? inputValues[0] : null;

		for (String value : values) {
			out.append("<option value=\"").append(escape(value)).append("\"").append(value.equals(selected) ? " selected=\"selected\"" : "").append(">")
					.append(escape(value)).append("</option>");
		}
		return out.append("</select>").toString();
	}
}
