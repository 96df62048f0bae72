package com.elbedor.lib.content;

import com.elbedor.api.lib.resolving.Changeable;

/**
 * Resolvable wrapper of an {@link ElbedorContentObject}.
 */
public class ResolvableElbedorContentObject implements Changeable {

	/**
	 * the wrapped object
	 */
	protected ElbedorContentObject contentObject;

	/**
	 * Wrap the given object
	 * @param contentObject object
	 */
	public ResolvableElbedorContentObject(ElbedorContentObject contentObject) {
		this.contentObject = contentObject;
	}

	/**
	 * Get the wrapped object
	 * @return object
	 */
	public ElbedorContentObject getContentobject() {
		return contentObject;
	}

	public Object getProperty(String key) {
		return contentObject.get(key);
	}

	public Object get(String key) {
		return getProperty(key);
	}

	public boolean canResolve() {
		return contentObject != null;
	}

	public boolean setProperty(String name, Object value) {
		return contentObject.setProperty(name, value);
	}

	@Override
	public String toString() {
		return String.valueOf(contentObject);
	}
}
