package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Base of the part types, whose value is a text (kept in the value text)
 */
public abstract class TextPartType extends PartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public TextPartType(Value value) {
		super(value);
	}

	/**
	 * Get the text
	 * @return text
	 */
	public String getText() {
		return value.getValueText();
	}

	/**
	 * Set the text
	 * @param text text
	 */
	public void setText(String text) {
		value.setValueText(text);
	}
}
