package com.elbedor.api.lib.resolving;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import com.elbedor.api.lib.exception.UnknownPropertyException;

/**
 * Resolves dotted property paths like "portal.user.name" starting from a base object. Every path
 * segment is resolved on the current object: {@link Resolvable}s by {@link Resolvable#get(String)},
 * maps by their keys, other objects by their bean getters. The resolver itself is a {@link Resolvable}
 * whose properties are the paths below its base object.
 */
public class PropertyResolver implements Resolvable {

	/**
	 * Base object on which the paths start
	 */
	protected Object base;

	/**
	 * Create a resolver for the given base object
	 * @param base base object (usually a {@link Resolvable})
	 */
	public PropertyResolver(Object base) {
		this.base = base;
	}

	/**
	 * Get the base object
	 * @return base object
	 */
	public Object getBase() {
		return base;
	}

	/**
	 * Resolve the given path starting at the given object
	 * @param object start object
	 * @param path dotted property path
	 * @return resolved value (null when a step in the path is null)
	 * @throws UnknownPropertyException when a step cannot be resolved on its object
	 */
	public static Object resolve(Object object, String path) throws UnknownPropertyException {
		return new PropertyResolver(object).resolve(path, true);
	}

	/**
	 * Resolve the given path starting at the base object
	 * @param path dotted property path
	 * @return resolved value (null when a step is null or unknown)
	 * @throws UnknownPropertyException never thrown by this variant, declared for subclasses
	 */
	public Object resolve(String path) throws UnknownPropertyException {
		return resolve(path, false);
	}

	/**
	 * Resolve the given path starting at the base object
	 * @param path dotted property path
	 * @param failIfUnknown true to throw an exception when a step cannot be resolved, false to return null
	 * @return resolved value (null when a step in the path is null)
	 * @throws UnknownPropertyException when failIfUnknown and a step cannot be resolved on its object
	 */
	public Object resolve(String path, boolean failIfUnknown) throws UnknownPropertyException {
		if (path == null) {
			throw new UnknownPropertyException("Cannot resolve null path");
		}
		Object current = base;
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			if (current == null) {
				return null;
			}
			try {
				current = getPropertyOf(current, parts[i]);
			} catch (UnknownPropertyException e) {
				if (failIfUnknown) {
					throw new UnknownPropertyException("Cannot resolve {" + path + "}: " + e.getMessage());
				}
				return null;
			}
		}
		return current;
	}

	/**
	 * Get the property with the given name of the given object
	 * @param object object (not null)
	 * @param name name of the property
	 * @return value of the property
	 * @throws UnknownPropertyException when the object has no such property
	 */
	protected static Object getPropertyOf(Object object, String name) throws UnknownPropertyException {
		if (object instanceof Resolvable) {
			return ((Resolvable) object).get(name);
		}
		if (object instanceof Map) {
			return ((Map<?, ?>) object).get(name);
		}
		try {
			BeanInfo info = Introspector.getBeanInfo(object.getClass());
			for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
				Method getter = descriptor.getReadMethod();
				if (name.equals(descriptor.getName()) && getter != null && getter.getParameterCount() == 0) {
					return getter.invoke(object);
				}
			}
		} catch (IntrospectionException | ReflectiveOperationException | RuntimeException e) {
			throw new UnknownPropertyException("Property {" + name + "} of " + object.getClass().getName() + " cannot be read", e);
		}
		throw new UnknownPropertyException("Object of " + object.getClass().getName() + " has no property {" + name + "}");
	}

	/**
	 * Resolve the given path below the base object, null when it cannot be resolved
	 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
	 */
	public Object get(String key) {
		try {
			return resolve(key, false);
		} catch (UnknownPropertyException e) {
			return null;
		}
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		return get(key);
	}

	/**
	 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return base != null;
	}
}
