package com.elbedor.api.portalnode.imp;

/**
 * A template helper object ("imp") handed out by the formatter manager.
 */
public interface ElbedorImpInterface {

	/**
	 * Initialize the imp with its id and parameters
	 * @param impId id of the imp
	 * @param parameters configured parameters
	 * @throws ImpException on error
	 */
	void init(String impId, java.util.Map parameters) throws ImpException;

	/**
	 * @return id of the imp
	 */
	String getImpId();

	/**
	 * Reset the imp before it is handed out again
	 */
	void reset();
}
