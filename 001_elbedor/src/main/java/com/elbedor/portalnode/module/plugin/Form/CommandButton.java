package com.elbedor.portalnode.module.plugin.Form;

/**
 * A submit or reset button; its description is the label.
 */
public class CommandButton extends AbstractFormElement {
	private boolean submit;

	public CommandButton(String name, boolean submit) {
		super(name);
		this.submit = submit;
	}

	public String render() {
		return "<input type=\"" + (submit ? "submit" : "reset") + "\" name=\"" + escape(name) + "\" value=\"" + escape(description) + "\"/>";
	}
}
