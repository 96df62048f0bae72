/*
 * Mutable holder for one XNL function's configuration: a key plus optional parameters and cache
 * settings, filled through the setters and read back through the getters.
 */
package com.elbedor.lib.xnl.jaxb.impl;

import com.elbedor.lib.xnl.jaxb.JAXBcacheType;
import com.elbedor.lib.xnl.jaxb.JAXBparametersType;

/**
 * Configuration of an XNL function: its key, its parameters and its cache settings.
 */
public class JAXBfunctionTypeImpl {

	protected String key;

	protected JAXBparametersType parameters;

	protected JAXBcacheType cache;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public JAXBparametersType getParameters() {
		return parameters;
	}

	public void setParameters(JAXBparametersType parameters) {
		this.parameters = parameters;
	}

	/**
	 * True once setParameters received a non-null value; passing null clears it again, so check
	 * this before using getParameters.
	 */
	public boolean isSetParameters() {
		return parameters != null;
	}

	public JAXBcacheType getCache() {
		return cache;
	}

	public void setCache(JAXBcacheType cache) {
		this.cache = cache;
	}

	/**
	 * Same rule as isSetParameters, applied to the cache settings.
	 */
	public boolean isSetCache() {
		return cache != null;
	}
}
