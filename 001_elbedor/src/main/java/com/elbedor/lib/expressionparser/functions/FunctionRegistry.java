package com.elbedor.lib.expressionparser.functions;

import com.elbedor.api.lib.expressionparser.functions.Function;
import com.elbedor.lib.log.NodeLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of the functions of the expression language. The generic functions (provided class null)
 * evaluate expressions, the functions of a datasource class generate the filters of that datasource.
 */
public class FunctionRegistry {

	/**
	 * singleton
	 */
	private final static FunctionRegistry INSTANCE = new FunctionRegistry();

	/**
	 * logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(FunctionRegistry.class);

	/**
	 * function stores per datasource class (key null for the generic functions)
	 */
	private Map<Class, FunctionStore> stores = new HashMap<Class, FunctionStore>();

	static {
		INSTANCE.registerFunction(new BasicFunction());
	}

	private FunctionRegistry() {}

	/**
	 * Get the instance
	 * @return instance
	 */
	public static FunctionRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Register the function of the given class
	 * @param className class name of a {@link Function} implementation
	 * @throws FunctionRegistryException when the class cannot be instantiated or is no function
	 */
	public void registerFunction(String className) throws FunctionRegistryException {
		Object function = null;

		try {
			function = Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new FunctionRegistryException("Could not instantiate function class {" + className + "}", e);
		}
		if (!(function instanceof Function)) {
			throw new FunctionRegistryException("Class {" + className + "} does not implement " + Function.class.getName());
		}
		registerFunction((Function) function);
	}

	/**
	 * Register the given function for all its types
	 * @param function function
	 */
	public synchronized void registerFunction(Function function) {
		FunctionStore store = stores.get(function.getProvidedClass());

		if (store == null) {
			store = new FunctionStore();
			stores.put(function.getProvidedClass(), store);
		}
		int[] types = function.getTypes();

		for (int i = 0; i < types.length; i++) {
			if (types[i] == Function.TYPE_NAMEDFUNCTION) {
				store.namedFunctions.put(function.getName().toLowerCase(), function);
			} else {
				store.functions.put(Integer.valueOf(types[i]), function);
			}
		}
	}

	/**
	 * Log the operators that a datasource class does not implement
	 */
	public synchronized void checkFunctionRegistration() {
		FunctionStore generic = getGenericStore();

		for (Map.Entry<Class, FunctionStore> entry : stores.entrySet()) {
			if (entry.getKey() == null) {
				continue;
			}
			for (Iterator<Integer> i = generic.functions.keySet().iterator(); i.hasNext();) {
				Integer type = i.next();

				if (!entry.getValue().functions.containsKey(type)) {
					logger.info("Datasource {" + entry.getKey().getName() + "} does not support function type {" + type + "} in filters");
				}
			}
		}
	}

	/**
	 * Get the store of the generic functions
	 * @return store
	 */
	public FunctionStore getGenericStore() {
		return getFunctionStore(null);
	}

	/**
	 * Get the store of the functions of the given datasource class (or its superclasses)
	 * @param datasourceClass datasource class
	 * @return store (empty when nothing is registered)
	 */
	public synchronized FunctionStore getFunctionStore(Class datasourceClass) {
		FunctionStore store = stores.get(datasourceClass);

		while (store == null && datasourceClass != null) {
			datasourceClass = datasourceClass.getSuperclass();
			store = datasourceClass != null ? stores.get(datasourceClass) : null;
		}
		return store != null ? store : new FunctionStore();
	}

	/**
	 * Check whether a named function of the given name is registered for any class
	 * @param name function name
	 * @return true when known
	 */
	public synchronized boolean isNamedFunctionKnown(String name) {
		for (FunctionStore store : stores.values()) {
			if (store.namedFunctions.containsKey(name.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Functions of one datasource class (or the generic ones)
	 */
	public static class FunctionStore {

		/**
		 * operator functions per type
		 */
		protected Map<Integer, Function> functions = new HashMap<Integer, Function>();

		/**
		 * named functions per (lowercase) name
		 */
		protected Map<String, Function> namedFunctions = new HashMap<String, Function>();

		/**
		 * Get the function of the given type
		 * @param type function type
		 * @return function or null
		 */
		public Function getFunction(int type) {
			return functions.get(Integer.valueOf(type));
		}

		/**
		 * Get the named function
		 * @param name name
		 * @return function or null
		 */
		public Function getNamedFunction(String name) {
			return namedFunctions.get(name.toLowerCase());
		}

		/**
		 * Get the subtraction function
		 * @return function or null
		 */
		public Function getSubFunction() {
			return getFunction(Function.TYPE_SUB);
		}

		/**
		 * Get the unequal function
		 * @return function or null
		 */
		public Function getUnequalFunction() {
			return getFunction(Function.TYPE_UNEQUAL);
		}
	}
}
