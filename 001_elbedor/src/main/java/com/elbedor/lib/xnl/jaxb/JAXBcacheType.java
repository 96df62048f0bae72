package com.elbedor.lib.xnl.jaxb;

/**
 * Cache settings of an XNL function.
 */
public class JAXBcacheType {

	protected String republish;

	/**
	 * Create the settings
	 * @param republish whether pages using the function are republished when it changes, may be null
	 */
	public JAXBcacheType(String republish) {
		this.republish = republish;
	}

	public String getRepublish() {
		return republish;
	}

	public boolean isSetRepublish() {
		return republish != null;
	}
}
