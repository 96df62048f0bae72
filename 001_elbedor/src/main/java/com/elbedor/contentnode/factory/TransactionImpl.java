package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transaction on the database "nodedb" of a node configuration.
 */
public class TransactionImpl implements Transaction {

	/**
	 * Name of the content server's database in the node configuration
	 */
	public final static String NODEDB = "nodedb";

	/**
	 * Factory that created the transaction
	 */
	protected NodeFactory factory;

	/**
	 * Node configuration
	 */
	protected NodeConfig config;

	/**
	 * Session id
	 */
	protected String sessionId;

	/**
	 * User id
	 */
	protected int userId;

	/**
	 * True to take the connection from the pool
	 */
	protected boolean useConnectionPool;

	/**
	 * The connection, null until first used and after closing
	 */
	protected Connection connection;

	/**
	 * True while open
	 */
	protected boolean open = true;

	/**
	 * Timestamp in milliseconds
	 */
	protected long timestamp = System.currentTimeMillis();

	/**
	 * Create a transaction
	 * @param factory node factory
	 * @param config node configuration
	 * @param sessionId session id, may be null
	 * @param userId user id, may be null
	 * @param useConnectionPool true to take the connection from the pool
	 */
	public TransactionImpl(NodeFactory factory, NodeConfig config, String sessionId, Integer userId, boolean useConnectionPool) {
		this.factory = factory;
		this.config = config;
		this.sessionId = sessionId;
		this.userId = ObjectTransformer.getInt(userId, 0);
		this.useConnectionPool = useConnectionPool;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getUserId() {
		if (userId == 0 && sessionId != null && !sessionUserLoaded && open) {
			sessionUserLoaded = true;
			// the session id is the id of a session or a session token: the secret followed by the id of the session
			try (PreparedStatement st = getConnection().prepareStatement("SELECT id, user_id FROM systemsession WHERE id = ? OR CONCAT(secret, id) = ?")) {
				st.setString(1, sessionId);
				st.setString(2, sessionId);
				try (ResultSet rs = st.executeQuery()) {
					if (rs.next()) {
						userId = rs.getInt("user_id");
						sessionRowId = rs.getString("id");
					}
				}
			} catch (TransactionException | SQLException e) {
				throw new IllegalStateException("Error while loading the user of session {" + sessionId + "}", e);
			}
		}
		return userId;
	}

	/**
	 * True once the user of the session was looked up
	 */
	protected boolean sessionUserLoaded;

	/**
	 * Id of the session in the table systemsession, once looked up (null if the session is not stored there)
	 */
	protected String sessionRowId;

	public NodeConfig getNodeConfig() {
		return config;
	}

	public Connection getConnection() throws TransactionException {
		if (!open) {
			throw new TransactionException("The transaction is closed");
		}
		if (connection == null) {
			Connection conn = config.getConnection(NODEDB, useConnectionPool);

			if (conn == null) {
				throw new TransactionException("Could not get a connection to {" + NODEDB + "}");
			}
			try {
				conn.setAutoCommit(false);
			} catch (SQLException e) {
				config.returnConnection(conn);
				throw new TransactionException("Could not start the transaction", e);
			}
			connection = conn;
		}
		return connection;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException, TransactionException {
		return getConnection().prepareStatement(sql);
	}

	public PreparedStatement prepareInsertStatement(String sql) throws SQLException, TransactionException {
		return getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	public PreparedStatement prepareUpdateStatement(String sql) throws SQLException, TransactionException {
		return getConnection().prepareStatement(sql);
	}

	public void closeStatement(Statement st) {
		DB.close(st);
	}

	public void closeResultSet(ResultSet rs) {
		DB.close(rs);
	}

	public <T extends NodeObject> T getObject(Class<T> clazz, Object id) throws NodeException {
		return getObject(clazz, id, false, true);
	}

	/**
	 * Get the id of an object given by id or global id
	 * @param clazz class
	 * @param id id or global id
	 * @return id or null
	 * @throws NodeException
	 */
	protected Integer getLocalId(Class<? extends NodeObject> clazz, Object id) throws NodeException {
		if (id instanceof NodeObject.GlobalId || id instanceof String && NodeObject.GlobalId.isGlobalId((String) id)) {
			String uuid = id.toString();

			id = DBUtils.select("SELECT id FROM `" + getTable(clazz) + "` WHERE uuid = ?", st -> st.setString(1, uuid), DBUtils.firstInt("id"));
		}
		return ObjectTransformer.getInteger(id, null);
	}

	/**
	 * Load the object of the given class with the given id (using the object cache, if enabled)
	 * @param clazz class
	 * @param id id or global id
	 * @return object or null
	 * @throws NodeException
	 */
	protected <T extends NodeObject> T loadObject(Class<T> clazz, Object id) throws NodeException {
		Integer objectId = getLocalId(clazz, id);

		if (objectId == null) {
			return null;
		}
		ObjectFactory objectFactory = getObjectFactory(clazz);

		if (objectFactory == null) {
			throw new NodeException("No object factory is registered for {" + clazz.getName() + "}");
		}
		boolean cache = factory.isObjectCacheEnabled();
		if (cache) {
			NodeObject cached = factory.getCachedObject(clazz, objectId);
			if (cached != null) {
				return clazz.cast(cached);
			}
		}
		T object = objectFactory.loadObject(clazz, objectId, this);
		if (cache && object != null) {
			factory.putCachedObject(clazz, object);
		}
		return object;
	}

	public ObjectFactory getObjectFactory(Class<? extends NodeObject> clazz) {
		return factory.getObjectFactory(clazz);
	}

	public int getTType(Class<? extends NodeObject> clazz) {
		return factory.getTType(clazz);
	}

	public Class<? extends NodeObject> getClass(int objType) {
		return factory.getClass(objType);
	}

	public int getUnixTimestamp() {
		return (int) (timestamp / 1000);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void commit() throws TransactionException {
		commit(true);
	}

	public void commit(boolean close) throws TransactionException {
		if (!open) {
			throw new TransactionException("The transaction is closed");
		}
		List<Transactional> committing = new ArrayList<>(transactionals);
		transactionals.clear();
		boolean committed = false;
		try {
			Transaction previous = TransactionManager.getCurrentTransactionOrNull();
			TransactionManager.setCurrentTransaction(this);
			try {
				for (Transactional transactional : committing) {
					transactional.onDBCommit(this);
				}
			} catch (NodeException e) {
				throw new TransactionException("Error while committing the transaction", e);
			} finally {
				TransactionManager.setCurrentTransaction(previous);
			}
			if (connection != null) {
				connection.commit();
			}
			committed = true;
		} catch (SQLException e) {
			throw new TransactionException("Error while committing the transaction", e);
		} finally {
			if (close) {
				if (!committed && connection != null) {
					try {
						connection.rollback();
					} catch (SQLException e) {
						// the connection is given back anyway
					}
				}
				close();
			}
		}
		for (Transactional transactional : committing) {
			transactional.onTransactionCommit(this);
		}
	}

	/**
	 * Transactionals informed on commit
	 */
	protected List<Transactional> transactionals = new ArrayList<>();

	public void addTransactional(Transactional transactional) {
		transactionals.add(transactional);
	}

	public void rollback() throws TransactionException {
		if (!open) {
			throw new TransactionException("The transaction is closed");
		}
		transactionals.clear();
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			throw new TransactionException("Error while rolling back the transaction", e);
		} finally {
			close();
		}
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Give back the connection and mark the transaction closed; a closed transaction is no longer the current one
	 */
	protected void close() {
		open = false;
		if (TransactionManager.getCurrentTransactionOrNull() == this) {
			TransactionManager.setCurrentTransaction(null);
		}
		if (connection != null) {
			try {
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				// the connection is given back anyway
			}
			config.returnConnection(connection);
			connection = null;
		}
	}

	/**
	 * Render type, render result and permissions of the transaction
	 */
	protected RenderType renderType;

	protected RenderResult renderResult;

	protected PermHandler permHandler;

	public RenderType getRenderType() {
		return renderType;
	}

	public void setRenderType(RenderType renderType) {
		this.renderType = renderType;
	}

	public RenderResult getRenderResult() {
		if (renderResult == null) {
			renderResult = new RenderResult();
		}
		return renderResult;
	}

	public PermHandler getPermHandler() {
		if (permHandler == null) {
			PermHandler handler = new PermHandler();

			try {
				handler.initForUser(getConnection(), getUserId());
			} catch (SQLException | TransactionException e) {
				throw new IllegalStateException("Error while loading the permissions of user {" + userId + "}", e);
			}
			permHandler = handler;
		}
		return permHandler;
	}

	public PermHandler getGroupPermHandler(int groupId) throws NodeException {
		PermHandler handler = new PermHandler();

		try {
			handler.initForGroup(getConnection(), groupId);
		} catch (SQLException e) {
			throw new NodeException("Error while loading the permissions of group {" + groupId + "}", e);
		}
		return handler;
	}

	public <T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids) throws NodeException {
		return getObjects(clazz, ids, false);
	}

	public <T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids, boolean forUpdate) throws NodeException {
		List<T> objects = new ArrayList<>();
		for (Object id : ids) {
			T object = getObject(clazz, id, forUpdate);
			if (object != null) {
				objects.add(object);
			}
		}
		return objects;
	}

	public boolean canView(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage language) throws NodeException {
		if (folder == null) {
			return false;
		}
		int bit = Page.class.isAssignableFrom(clazz) ? PermHandler.ObjectPermission.view.getPageBit() : 0;
		return getPermHandler().checkPermissionBit(Folder.TYPE_FOLDER, folder.getId(), bit);
	}

	public <T extends NodeObject> T getObject(Class<T> clazz, Object id, int versionTimestamp, boolean multichannellingFallback) throws NodeException {
		if (versionTimestamp != -1) {
			throw new NodeException("Versions of {" + clazz.getSimpleName() + "} cannot be loaded");
		}
		return getObject(clazz, id, false, multichannellingFallback);
	}

	public <T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate) throws NodeException {
		return getObject(clazz, id, forUpdate, true);
	}

	public <T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate, boolean multichannelFallback) throws NodeException {
		T object;

		if (forUpdate) {
			Integer objectId = getLocalId(clazz, id);
			ObjectFactory objectFactory = getObjectFactory(clazz);

			object = objectId != null && objectFactory != null ? objectFactory.loadObject(clazz, objectId, this) : null;
			if (object instanceof AbstractContentObject) {
				((AbstractContentObject) object).setEditable();
			}
		} else {
			object = loadObject(clazz, id);
		}
		Object channelId = getChannel();

		// in a channel, objects of channel sets are got in the variant visible in the channel
		if (multichannelFallback && channelId != null && object instanceof LocalizableNodeObject) {
			Node channel = loadObject(Node.class, channelId);
			NodeObject variant = channel != null ? MultichannellingFactory.getChannelVariant((LocalizableNodeObject<?>) object, channel, forUpdate) : null;

			if (clazz.isInstance(variant)) {
				return clazz.cast(variant);
			}
		}
		return object;
	}

	/**
	 * Channel ids set by {@link #setChannel(Object)}, the current one first (0 for "no channel")
	 */
	protected Deque<Integer> channels = new ArrayDeque<>();

	public Object getChannel() {
		Integer channelId = channels.peek();

		return channelId != null && channelId != 0 ? channelId : null;
	}

	public void setChannel(Object channelId) {
		channels.push(ObjectTransformer.getInt(channelId, 0));
	}

	public void resetChannel() {
		channels.poll();
	}

	public Session getSession() {
		if (sessionId == null) {
			return null;
		}
		int user = getUserId();

		return new Session(sessionRowId != null ? sessionRowId : sessionId, user);
	}

	public void refreshPermHandler() throws TransactionException {
		permHandler = null;
	}

	public Statement getStatement() throws SQLException, TransactionException {
		return getConnection().createStatement();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setRenderResult(RenderResult renderResult) {
		this.renderResult = renderResult;
	}

	public void clearLevel2Cache() {
		try {
			factory.clear();
		} catch (NodeException e) {
			throw new IllegalStateException("Error while clearing the object cache", e);
		}
	}

	public void dirtObjectCache(Class<? extends NodeObject> clazz, Object id) throws NodeException {
		factory.dirt(clazz, ObjectTransformer.getInteger(id, null));
	}

	/**
	 * Attributes of the transaction
	 */
	protected Map<String, Object> attributes = new HashMap<String, Object>();

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public String getTable(Class<? extends NodeObject> clazz) throws NodeException {
		ObjectFactory objectFactory = getObjectFactory(clazz);
		String table = objectFactory != null ? objectFactory.getTable(clazz) : null;

		if (table == null) {
			throw new NodeException("No table is known for {" + clazz.getName() + "}");
		}
		return table;
	}

	public void setFieldData(NodeObject object, Map<String, Object> dataMap) throws NodeException {
		if (!(object instanceof AbstractContentObject)) {
			throw new NodeException("Column values cannot be set on " + object);
		}
		((AbstractContentObject) object).setFieldData(dataMap);
	}

	public <T extends NodeObject> T createObject(Class<T> clazz) throws NodeException {
		try {
			// files are created as the class that they are loaded as (see FileFactory)
			if (clazz == com.elbedor.contentnode.object.File.class) {
				return clazz.cast(new com.elbedor.contentnode.object.ImageFile());
			}
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new NodeException("Could not create a new {" + clazz.getSimpleName() + "}", e);
		}
	}

	/**
	 * True when instant publishing is enabled
	 */
	protected boolean instantPublishingEnabled = true;

	public boolean isInstantPublishingEnabled() {
		return instantPublishingEnabled;
	}

	public void setInstantPublishingEnabled(boolean instantPublishingEnabled) {
		this.instantPublishingEnabled = instantPublishingEnabled;
	}
}
