package com.elbedor.contentnode.etc;

/**
 * Int value and text value of a key of the table nodesetup
 */
public class NodeSetupValuePair {

	private int intValue;

	private String textValue;

	/**
	 * Create an instance
	 * @param intValue int value
	 * @param textValue text value
	 */
	public NodeSetupValuePair(int intValue, String textValue) {
		this.intValue = intValue;
		this.textValue = textValue;
	}

	/**
	 * Get the int value
	 * @return int value
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * Get the text value
	 * @return text value
	 */
	public String getTextValue() {
		return textValue;
	}
}
