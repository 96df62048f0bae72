package com.elbedor.api.portalnode.imp;

import java.util.Map;

/**
 * Base class of imps: keeps id and parameters.
 */
public abstract class AbstractElbedorImp implements ElbedorImpInterface {

	/**
	 * id of the imp
	 */
	protected String impId;

	/**
	 * configured parameters
	 */
	protected Map parameters;

	/**
	 * @see ElbedorImpInterface#init(String, Map)
	 */
	public void init(String impId, Map parameters) throws ImpException {
		this.impId = impId;
		this.parameters = parameters;
	}

	/**
	 * @see ElbedorImpInterface#getImpId()
	 */
	public String getImpId() {
		return impId;
	}

	/**
	 * @see ElbedorImpInterface#reset()
	 */
	public void reset() {
	}
}
