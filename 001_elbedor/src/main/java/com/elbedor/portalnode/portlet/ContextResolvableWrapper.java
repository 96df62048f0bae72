package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.resolving.Resolvable;
import java.lang.reflect.Method;

/**
 * Wraps a resolvable handed into a template or expression context: resolved values are wrapped
 * again (see {@link ContextWrapperHelper}), so the context sees only resolvable properties, and
 * methods of the wrapped object are only called explicitly through {@link #invokeMethod(String, Class[], Object[])}.
 */
public class ContextResolvableWrapper implements Resolvable {

	/**
	 * the wrapped object
	 */
	protected Resolvable wrapped;

	/**
	 * the module in whose context the object is used (may be null)
	 */
	protected Object owner;

	/**
	 * Create the wrapper
	 * @param wrapped wrapped resolvable
	 * @param owner module in whose context the object is used (may be null)
	 */
	public ContextResolvableWrapper(Resolvable wrapped, Object owner) {
		this.wrapped = wrapped;
		this.owner = owner;
	}

	/**
	 * @return class of the wrapped object
	 */
	public Class getWrappedClass() {
		return wrapped.getClass();
	}

	/**
	 * Call a public method of the wrapped object
	 * @param name method name
	 * @param types parameter types (null for none)
	 * @param args arguments (null for none)
	 * @return result
	 * @throws Exception if the method cannot be called
	 */
	public Object invokeMethod(String name, Class[] types, Object[] args) throws Exception {
		Method method = wrapped.getClass().getMethod(name, types != null ? types : new Class[0]);
		return method.invoke(wrapped, args != null ? args : new Object[0]);
	}

	public Object getProperty(String key) {
		return ContextWrapperHelper.wrapObject(wrapped.getProperty(key), owner);
	}

	public Object get(String key) {
		return ContextWrapperHelper.wrapObject(wrapped.get(key), owner);
	}

	public boolean canResolve() {
		return wrapped.canResolve();
	}

	public String toString() {
		return String.valueOf(wrapped);
	}
}
