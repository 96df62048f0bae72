package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * A boolean setting: a constant or an element pcondition, prule or pobject.
 */
public interface PBoolean {

	/**
	 * Condition (expression) of a boolean setting.
	 */
	public interface Pcondition {
		String getValue();
	}

	/**
	 * Rule of a boolean setting.
	 */
	public interface Prule {
		String getValue();
	}

	/**
	 * Property path of a boolean setting.
	 */
	public interface Pobject {
		String getValue();
	}
}
