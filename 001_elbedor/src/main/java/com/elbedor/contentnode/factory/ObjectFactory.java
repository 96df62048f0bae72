package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;

import java.util.Map;

/**
 * Factory of business objects, registered at a {@link NodeFactory}. It names the classes
 * it provides with their T_TYPE values and loads objects of them.
 */
public interface ObjectFactory {

	/**
	 * Get the classes provided by this factory
	 * @return map of the provided classes to their T_TYPE value
	 */
	Map<Class<? extends NodeObject>, Integer> getProvidedClasses();

	/**
	 * Load the object of the given class with the given id
	 * @param clazz class
	 * @param id id
	 * @param t transaction
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	/**
	 * Get the table the objects of the class are stored in
	 * @param clazz class
	 * @return table name or null if the class is not provided
	 */
	String getTable(Class<?> clazz);

	<T extends NodeObject> T loadObject(Class<T> clazz, Integer id, Transaction t) throws NodeException;

	/**
	 * Check whether the object was deleted (in the current transaction): its row no longer exists
	 * @param clazz class of the object
	 * @param object object
	 * @return true when deleted
	 * @throws NodeException
	 */
	default boolean isInDeletedList(Class<? extends NodeObject> clazz, NodeObject object) throws NodeException {
		return loadObject(clazz, object.getId(), TransactionManager.getCurrentTransaction()) == null;
	}
}
