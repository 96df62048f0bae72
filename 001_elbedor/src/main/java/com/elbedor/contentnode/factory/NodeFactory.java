package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodeConfigManager;
import com.elbedor.lib.log.NodeLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generic factory of business objects and transactions for one node configuration. Object
 * factories are registered per class with its T_TYPE value; transactions work on the
 * configuration's database.
 */
public class NodeFactory {

	/**
	 * Prefix of the key of the instance for a configuration key (as used by ContentNodeFactory)
	 */
	private final static String CONTENT_KEY_PREFIX = "content/";

	/**
	 * Instances by key
	 */
	private static Map<String, NodeFactory> instances = new HashMap<String, NodeFactory>();

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(NodeFactory.class);

	/**
	 * Configuration key, set by {@link #initialize(String)}
	 */
	private String configKey;

	/**
	 * True once initialized
	 */
	private boolean initialized;

	/**
	 * Object factories by provided class
	 */
	private Map<Class<?>, ObjectFactory> objectFactories = new HashMap<Class<?>, ObjectFactory>();

	/**
	 * T_TYPE values by class
	 */
	private Map<Class<?>, Integer> ttypes = new HashMap<Class<?>, Integer>();

	/**
	 * Classes by T_TYPE value
	 */
	private Map<Integer, Class<? extends NodeObject>> classes = new HashMap<Integer, Class<? extends NodeObject>>();

	/**
	 * Private constructor, use {@link #getInstance(String)}
	 */
	private NodeFactory() {}

	/**
	 * Get the instance for the key, creating it if necessary
	 * @param key key
	 * @return instance
	 */
	public static synchronized NodeFactory getInstance(String key) {
		NodeFactory factory = instances.get(key);

		if (factory == null) {
			factory = new NodeFactory();
			instances.put(key, factory);
		}
		return factory;
	}

	/**
	 * Get the instance for the default configuration key of the runtime configuration
	 * @return instance
	 */
	public static NodeFactory getInstance() {
		return getInstance(CONTENT_KEY_PREFIX + NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
	}

	/**
	 * Initialize the factory for the configuration key
	 * @param configKey configuration key
	 */
	public synchronized void initialize(String configKey) {
		this.configKey = configKey;
		this.initialized = true;
	}

	/**
	 * Check whether the factory is initialized
	 * @return true if initialized
	 */
	public synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Reload the node configuration of the factory from its source
	 */
	public void reloadConfiguration() {
		try {
			NodeConfigManager.loadConfigurationFromURL(getConfigKey());
		} catch (NodeException e) {
			logger.error("Error while reloading the configuration {" + getConfigKey() + "}", e);
		}
	}

	/**
	 * Get the configuration key: the one given to {@link #initialize(String)}, else the default one
	 * @return configuration key
	 */
	protected String getConfigKey() {
		return configKey != null ? configKey : NodeConfigRuntimeConfiguration.getDefault().getConfigKey();
	}

	/**
	 * Get the node configuration
	 * @return node configuration
	 */
	public NodeConfig getNodeConfig() {
		return NodeConfigManager.getConfiguration(getConfigKey());
	}

	/**
	 * Register an object factory for the classes it provides
	 * @param objectFactory object factory
	 */
	public synchronized void registerObjectFactory(ObjectFactory objectFactory) {
		for (Map.Entry<Class<? extends NodeObject>, Integer> entry : objectFactory.getProvidedClasses().entrySet()) {
			objectFactories.put(entry.getKey(), objectFactory);
			ttypes.put(entry.getKey(), entry.getValue());
			classes.put(entry.getValue(), entry.getKey());
		}
	}

	/**
	 * Get the object factory of the class or of the nearest registered superclass or interface
	 * @param clazz class
	 * @return object factory or null
	 */
	public synchronized ObjectFactory getObjectFactory(Class<?> clazz) {
		Class<?> registered = findRegistered(clazz);

		return registered != null ? objectFactories.get(registered) : null;
	}

	/**
	 * Get the T_TYPE value of the class or of its nearest registered superclass or interface
	 * @param clazz class
	 * @return T_TYPE value, 0 if unknown
	 */
	public synchronized int getTType(Class<?> clazz) {
		Class<?> registered = findRegistered(clazz);

		return registered != null ? ttypes.get(registered) : 0;
	}

	/**
	 * Get the class of a T_TYPE value
	 * @param objType T_TYPE value
	 * @return class or null
	 */
	public synchronized Class<? extends NodeObject> getClass(int objType) {
		return classes.get(objType);
	}

	/**
	 * Find the class itself or its nearest superclass or interface that is registered
	 * @param clazz class
	 * @return registered class or null
	 */
	private Class<?> findRegistered(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		if (ttypes.containsKey(clazz)) {
			return clazz;
		}
		for (Class<?> iface : clazz.getInterfaces()) {
			Class<?> found = findRegistered(iface);

			if (found != null) {
				return found;
			}
		}
		return findRegistered(clazz.getSuperclass());
	}

	/**
	 * Create a transaction
	 * @param sessionId session id, may be null
	 * @param userId user id, may be null
	 * @param useConnectionPool true to take the connection from the pool
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction createTransaction(String sessionId, Integer userId, boolean useConnectionPool) throws NodeException {
		return new TransactionImpl(this, getNodeConfig(), sessionId, userId, useConnectionPool);
	}

	/**
	 * Create a transaction without user
	 * @param sessionId session id, may be null
	 * @param useConnectionPool true to take the connection from the pool
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction createTransaction(String sessionId, boolean useConnectionPool) throws NodeException {
		return createTransaction(sessionId, null, useConnectionPool);
	}

	/**
	 * Create a transaction without session and user
	 * @param useConnectionPool true to take the connection from the pool
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction createTransaction(boolean useConnectionPool) throws NodeException {
		return createTransaction(null, null, useConnectionPool);
	}

	/**
	 * Create a transaction without session and user. All its work runs on one connection, so
	 * multiconnection is not used.
	 * @param useConnectionPool true to take the connection from the pool
	 * @param multiconnection whether more than one connection may be used
	 * @return transaction
	 * @throws NodeException
	 */
	public Transaction createTransaction(boolean useConnectionPool, boolean multiconnection) throws NodeException {
		return createTransaction(null, null, useConnectionPool);
	}

	/**
	 * Cache of loaded objects by class and id (used by the transactions when the setting
	 * contentnode.global.config.nodeobject_cache is "true")
	 */
	private Map<Class<?>, Map<Integer, NodeObject>> objectCache = new ConcurrentHashMap<>();

	/**
	 * Check whether loaded objects are cached
	 * @return true when the cache is used
	 */
	public boolean isObjectCacheEnabled() {
		return "true".equals(getNodeConfig().getDefaultPreferences().getProperty("contentnode.global.config.nodeobject_cache"));
	}

	/**
	 * Get a cached object
	 * @param clazz class
	 * @param id id
	 * @return cached object or null
	 */
	public NodeObject getCachedObject(Class<?> clazz, Integer id) {
		Map<Integer, NodeObject> objects = objectCache.get(clazz);
		return objects != null ? objects.get(id) : null;
	}

	/**
	 * Put an object into the cache
	 * @param clazz class under which it was loaded
	 * @param object object
	 */
	public void putCachedObject(Class<?> clazz, NodeObject object) {
		objectCache.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>()).put(object.getId(), object);
	}

	/**
	 * Clear the whole object cache
	 * @throws NodeException
	 */
	public void clear() throws NodeException {
		objectCache.clear();
	}

	/**
	 * Clear the cached objects of the class
	 * @param clazz class
	 * @throws NodeException
	 */
	public void clear(Class<? extends NodeObject> clazz) throws NodeException {
		objectCache.keySet().removeIf(c -> clazz.isAssignableFrom(c));
	}

	/**
	 * Clear the cached object of the class with the id
	 * @param clazz class
	 * @param id id
	 * @throws NodeException
	 */
	public void clear(Class<? extends NodeObject> clazz, Integer id) throws NodeException {
		for (Map.Entry<Class<?>, Map<Integer, NodeObject>> entry : objectCache.entrySet()) {
			if (clazz.isAssignableFrom(entry.getKey())) {
				entry.getValue().remove(id);
			}
		}
	}

	/**
	 * Mark the cached object of the class with the id as dirty, so that it is loaded again
	 * @param clazz class
	 * @param id id
	 * @throws NodeException
	 */
	public void dirt(Class<? extends NodeObject> clazz, Integer id) throws NodeException {
		clear(clazz, id);
	}
}
