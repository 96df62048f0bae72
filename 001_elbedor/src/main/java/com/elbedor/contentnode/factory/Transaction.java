package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A transaction on the content server's database: it holds one JDBC connection (auto-commit
 * off) until it is committed or rolled back, and loads business objects through the object
 * factories of its {@link NodeFactory}.
 */
public interface Transaction {

	/**
	 * Get the session id
	 * @return session id, may be null
	 */
	String getSessionId();

	/**
	 * Get the id of the user of the transaction
	 * @return user id, 0 for none
	 */
	int getUserId();

	/**
	 * Get the node configuration
	 * @return node configuration
	 */
	NodeConfig getNodeConfig();

	/**
	 * Get the connection of the transaction, opening it if necessary
	 * @return connection
	 * @throws TransactionException if the transaction is closed or no connection can be got
	 */
	Connection getConnection() throws TransactionException;

	/**
	 * Prepare a statement on the connection of the transaction
	 * @param sql SQL
	 * @return statement
	 * @throws SQLException
	 * @throws TransactionException
	 */
	PreparedStatement prepareStatement(String sql) throws SQLException, TransactionException;

	/**
	 * Prepare an insert statement that returns the generated keys
	 * @param sql SQL
	 * @return statement
	 * @throws SQLException
	 * @throws TransactionException
	 */
	PreparedStatement prepareInsertStatement(String sql) throws SQLException, TransactionException;

	/**
	 * Prepare an update statement
	 * @param sql SQL
	 * @return statement
	 * @throws SQLException
	 * @throws TransactionException
	 */
	PreparedStatement prepareUpdateStatement(String sql) throws SQLException, TransactionException;

	/**
	 * Close the statement, if not null
	 * @param st statement
	 */
	void closeStatement(Statement st);

	/**
	 * Close the prepared statement, if not null
	 * @param st statement
	 */
	default void closeStatement(PreparedStatement st) {
		closeStatement((Statement) st);
	}

	/**
	 * Close the result set, if not null
	 * @param rs result set
	 */
	void closeResultSet(ResultSet rs);

	/**
	 * Get the object of the given class with the given id
	 * @param clazz class
	 * @param id id
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	<T extends NodeObject> T getObject(Class<T> clazz, Object id) throws NodeException;

	/**
	 * Get the object factory that provides the class
	 * @param clazz class
	 * @return object factory or null
	 */
	ObjectFactory getObjectFactory(Class<? extends NodeObject> clazz);

	/**
	 * Get the T_TYPE value of a class
	 * @param clazz class
	 * @return T_TYPE value, 0 if unknown
	 */
	int getTType(Class<? extends NodeObject> clazz);

	/**
	 * Get the class of a T_TYPE value
	 * @param objType T_TYPE value
	 * @return class or null
	 */
	Class<? extends NodeObject> getClass(int objType);

	/**
	 * Get the timestamp of the transaction in seconds
	 * @return timestamp in seconds
	 */
	int getUnixTimestamp();

	/**
	 * Set the timestamp of the transaction
	 * @param timestamp timestamp in milliseconds
	 */
	void setTimestamp(long timestamp);

	/**
	 * Commit and close the transaction
	 * @throws TransactionException
	 */
	void commit() throws TransactionException;

	/**
	 * Commit the transaction
	 * @param close true to close it, false to keep it open for more work
	 * @throws TransactionException
	 */
	void commit(boolean close) throws TransactionException;

	/**
	 * Roll back and close the transaction
	 * @throws TransactionException
	 */
	void rollback() throws TransactionException;

	/**
	 * Check whether the transaction is open
	 * @return true if open
	 */
	boolean isOpen();

	/**
	 * Get the render type of the transaction
	 * @return render type, may be null
	 */
	RenderType getRenderType();

	/**
	 * Set the render type of the transaction
	 * @param renderType render type
	 */
	void setRenderType(RenderType renderType);

	/**
	 * Get the render result of the transaction (created on first use)
	 * @return render result
	 */
	RenderResult getRenderResult();

	/**
	 * Get the permissions of the transaction's user (loaded on first use)
	 * @return permission handler
	 * @throws IllegalStateException if the permissions cannot be loaded
	 */
	PermHandler getPermHandler();

	/**
	 * Get the permissions of a user group
	 * @param groupId group id
	 * @return permission handler of the group
	 * @throws NodeException if the permissions cannot be loaded
	 */
	PermHandler getGroupPermHandler(int groupId) throws NodeException;

	/**
	 * Add a transactional, that is informed when the transaction is committed
	 * @param transactional transactional
	 */
	void addTransactional(Transactional transactional);

	/**
	 * Get the objects of the given class with the given ids (objects that do not exist are left out)
	 * @param clazz class
	 * @param ids ids
	 * @return list of objects
	 * @throws NodeException
	 */
	<T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids) throws NodeException;

	/**
	 * Get the objects of the given class with the given ids (objects that do not exist are left out)
	 * @param clazz class
	 * @param ids ids
	 * @param forUpdate true for instances to change (fresh instances, not cached ones)
	 * @return list of objects
	 * @throws NodeException
	 */
	<T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids, boolean forUpdate) throws NodeException;

	/**
	 * Check whether the user may view objects of the class in the folder (view the folder, or the pages in it)
	 * @param folder folder
	 * @param clazz class of the objects (Folder or Page)
	 * @param language language, may be null
	 * @return true when permitted
	 * @throws NodeException
	 */
	boolean canView(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage language) throws NodeException;

	/**
	 * Get the object of the given class with the given id, as it was at the given time
	 * @param clazz class
	 * @param id id
	 * @param versionTimestamp time of the version, -1 for the current object
	 * @param multichannellingFallback true to fall back to the master object in channels
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	<T extends NodeObject> T getObject(Class<T> clazz, Object id, int versionTimestamp, boolean multichannellingFallback) throws NodeException;

	/**
	 * Get the object of the given class with the given id, as it was at the given time
	 * @param clazz class
	 * @param id id
	 * @param versionTimestamp time of the version, -1 for the current object
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	default <T extends NodeObject> T getObject(Class<T> clazz, Object id, int versionTimestamp) throws NodeException {
		return getObject(clazz, id, versionTimestamp, true);
	}

	/**
	 * Get the object of the given class with the given id for changing it (a fresh instance, not a cached one)
	 * @param clazz class
	 * @param id id
	 * @param forUpdate true for an instance to change
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	<T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate) throws NodeException;

	/**
	 * Create a new object of the class, that is not stored yet
	 * @param clazz class
	 * @return new object
	 * @throws NodeException
	 */
	<T extends NodeObject> T createObject(Class<T> clazz) throws NodeException;

	/**
	 * Get the table the objects of the class are stored in
	 * @param clazz class
	 * @return table name
	 * @throws NodeException if no factory provides the class
	 */
	String getTable(Class<? extends NodeObject> clazz) throws NodeException;

	/**
	 * Get the attributes of the transaction (settings that hold while it runs)
	 * @return modifiable map of attributes
	 */
	Map<String, Object> getAttributes();

	/**
	 * Set column values of an object (written when the object is saved)
	 * @param object object
	 * @param dataMap column values
	 * @throws NodeException if the object cannot take column values
	 */
	void setFieldData(NodeObject object, Map<String, Object> dataMap) throws NodeException;

	/**
	 * Check whether instant publishing is enabled in the transaction
	 * @return true when enabled
	 */
	boolean isInstantPublishingEnabled();

	/**
	 * Enable or disable instant publishing in the transaction
	 * @param instantPublishingEnabled true to enable
	 */
	void setInstantPublishingEnabled(boolean instantPublishingEnabled);

	/**
	 * Get the object of the given class with the given id
	 * @param clazz class
	 * @param id id
	 * @param forUpdate true for an instance to change
	 * @param multichannelFallback true to get the variant of the object, that is visible in the channel of the transaction
	 *        (when a channel is set), false to get the object with the id itself
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	<T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate, boolean multichannelFallback) throws NodeException;

	/**
	 * Get the object of the given class with the given id
	 * @param clazz class
	 * @param id id
	 * @param forUpdate true for an instance to change
	 * @param multichannelFallback true to get the variant visible in the channel of the transaction
	 * @param logErrorIfNotFound true to log an error when the object does not exist
	 * @return object or null if it does not exist
	 * @throws NodeException
	 */
	default <T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate, boolean multichannelFallback, boolean logErrorIfNotFound)
			throws NodeException {
		T object = getObject(clazz, id, forUpdate, multichannelFallback);

		if (object == null && logErrorIfNotFound) {
			com.elbedor.lib.log.NodeLogger.getNodeLogger(Transaction.class).error("Could not find " + clazz.getSimpleName() + " {" + id + "}");
		}
		return object;
	}

	/**
	 * Get the channel the transaction is set to
	 * @return channel id or null when no channel is set
	 */
	Object getChannel();

	/**
	 * Set the channel of the transaction (until {@link #resetChannel()} is called): objects of channel sets are
	 * loaded in the variant, that is visible in the channel
	 * @param channelId channel id, null or 0 for no channel
	 */
	void setChannel(Object channelId);

	/**
	 * Set the channel of the transaction (until {@link #resetChannel()} is called)
	 * @param channelId channel id, null or 0 for no channel
	 */
	default void setChannelId(Integer channelId) {
		setChannel(channelId);
	}

	/**
	 * Restore the channel that was set before the last call of {@link #setChannel(Object)}
	 */
	void resetChannel();

	/**
	 * Get the session of the transaction
	 * @return session, null for transactions without session
	 */
	Session getSession();

	/**
	 * Drop the permissions loaded for the transaction's user, so that they are loaded again on next use
	 * @throws TransactionException
	 */
	void refreshPermHandler() throws TransactionException;

	/**
	 * Create a statement on the connection of the transaction
	 * @return statement
	 * @throws SQLException
	 * @throws TransactionException
	 */
	Statement getStatement() throws SQLException, TransactionException;

	/**
	 * Get the timestamp of the transaction
	 * @return timestamp in milliseconds
	 */
	long getTimestamp();

	/**
	 * Set the render result of the transaction
	 * @param renderResult render result
	 */
	void setRenderResult(RenderResult renderResult);

	/**
	 * Remove the loaded objects from the object cache of the node factory (the cache shared by the transactions)
	 */
	void clearLevel2Cache();

	/**
	 * Remove the loaded objects from the object cache, so that they are loaded again
	 * @throws NodeException
	 */
	default void clearNodeObjectCache() throws NodeException {
		clearLevel2Cache();
	}

	/**
	 * Mark the cached object as dirty, so that it is loaded again
	 * @param clazz class
	 * @param id id
	 * @throws NodeException
	 */
	void dirtObjectCache(Class<? extends NodeObject> clazz, Object id) throws NodeException;

	/**
	 * Get the object again from this transaction (e.g. for update)
	 * @param object object
	 * @param forUpdate true to load it for update
	 * @param <T> type
	 * @return object
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	default <T extends NodeObject> T getObject(T object, boolean forUpdate) throws NodeException {
		return object == null ? null : getObject((Class<T>) object.getClass(), object.getId(), forUpdate);
	}

	/**
	 * Get the object again from this transaction (e.g. for update)
	 * @param object object
	 * @param forUpdate true to load it for update
	 * @param multichannelFallback true to get the variant visible in the current channel
	 * @param <T> type
	 * @return object
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	default <T extends NodeObject> T getObject(T object, boolean forUpdate, boolean multichannelFallback) throws NodeException {
		return object == null ? null : getObject((Class<T>) object.getClass(), object.getId(), forUpdate, multichannelFallback);
	}

	/**
	 * Get the object again from this transaction
	 * @param object object
	 * @param <T> type
	 * @return object
	 * @throws NodeException
	 */
	default <T extends NodeObject> T getObject(T object) throws NodeException {
		return getObject(object, false);
	}
}
