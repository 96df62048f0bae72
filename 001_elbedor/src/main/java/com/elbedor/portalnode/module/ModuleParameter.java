package com.elbedor.portalnode.module;

/**
 * A parameter of a module instance (set in its pnode).
 */
public interface ModuleParameter {

	/**
	 * @return type name of the parameter
	 */
	String getType();

	/**
	 * @return value of the parameter
	 */
	Object getValue();

	/**
	 * @return value as string
	 */
	String getString();

	/**
	 * Called when the parameter is removed
	 */
	void destroyParameterEvent();
}
