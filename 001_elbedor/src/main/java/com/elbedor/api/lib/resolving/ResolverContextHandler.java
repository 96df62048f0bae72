package com.elbedor.api.lib.resolving;

import com.elbedor.api.lib.exception.UnknownPropertyException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the resolver contexts. A path "&lt;context&gt;.&lt;property path&gt;" is resolved on the
 * base object of the named context.
 */
public class ResolverContextHandler {

	private static final Map<String, ResolverContext> contexts = new ConcurrentHashMap<String, ResolverContext>();

	private ResolverContextHandler() {
	}

	/**
	 * Register a context
	 * @param name name of the context
	 * @param context context
	 */
	public static void registerContext(String name, ResolverContext context) {
		contexts.put(name, context);
	}

	/**
	 * @param name name of the context
	 * @return the context or null
	 */
	public static ResolverContext getContext(String name) {
		return contexts.get(name);
	}

	/**
	 * Resolve a path whose first part names a context
	 * @param path path
	 * @return resolved value
	 * @throws UnknownPropertyException if the context is unknown or the path cannot be resolved
	 */
	public static Object resolve(String path) throws UnknownPropertyException {
		int dot = path.indexOf('.');
		ResolverContext context = contexts.get(dot >= 0 ? path.substring(0, dot) : path);
		if (context == null) {
			throw new UnknownPropertyException("no resolver context for {" + path + "}");
		}
		Object base = context.getBaseObject();
		return dot >= 0 ? PropertyResolver.resolve(base, path.substring(dot + 1)) : base;
	}
}
