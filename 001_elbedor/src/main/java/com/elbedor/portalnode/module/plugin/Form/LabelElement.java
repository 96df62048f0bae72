package com.elbedor.portalnode.module.plugin.Form;

/**
 * A text without input (its values are shown).
 */
public class LabelElement extends AbstractFormElement {

	public LabelElement(String name) {
		super(name);
	}

	public String render() {
		return "<span class=\"label\">" + escape(getValue()) + "</span>";
	}
}
