package com.elbedor.lib.content;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory of {@link ElbedorContentObject}s: reads objects and their attributes from the content
 * repository.
 */
public class ElbedorContentFactory {

	/**
	 * marker of temporary (not yet inserted) contentids
	 */
	private final static String TEMPORARY_MARKER = "new";

	/**
	 * counter for temporary contentids
	 */
	private static AtomicInteger temporaryCounter = new AtomicInteger();

	/**
	 * Check whether the contentid is a temporary one (of an object not inserted yet)
	 * @param contentId contentid
	 * @return true for null or temporary contentids
	 */
	public static boolean isTemporary(String contentId) {
		return contentId == null || contentId.indexOf("." + TEMPORARY_MARKER) > 0;
	}

	/**
	 * Make a new temporary contentid
	 * @param objectType object type
	 * @return temporary contentid
	 */
	public static String createTemporaryContentId(int objectType) {
		return objectType + "." + TEMPORARY_MARKER + temporaryCounter.incrementAndGet();
	}

	/**
	 * Read the object with the given contentid
	 * @param contentId contentid
	 * @param handle database handle
	 * @return object or null if it does not exist
	 * @throws CMSUnavailableException if the repository cannot be read
	 * @throws NodeIllegalArgumentException if the contentid is malformed
	 */
	public static ElbedorContentObject createContentObject(String contentId, DBHandle handle) throws CMSUnavailableException,
				NodeIllegalArgumentException {
		if (contentId == null || handle == null) {
			return null;
		}
		if (!contentId.matches("\\d+\\.\\d+")) {
			throw new NodeIllegalArgumentException("Invalid contentid {" + contentId + "}");
		}
		try (Connection c = handle.getConnection(); PreparedStatement st = c.prepareStatement("SELECT * FROM contentmap WHERE contentid = ?")) {
			st.setString(1, contentId);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				ElbedorContentObject object = new ElbedorContentObject(contentId, handle);

				object.readMapData(rs);
				return object;
			}
		} catch (SQLException e) {
			throw new CMSUnavailableException("Could not read object {" + contentId + "}", e);
		}
	}

	/**
	 * Read the object with the given contentid from the database of the handle pool
	 * @param contentId contentid
	 * @param pool handle pool (of SQL handles)
	 * @return object or null if it does not exist
	 * @throws CMSUnavailableException if the repository cannot be read
	 * @throws NodeIllegalArgumentException if the contentid is malformed
	 */
	public static ElbedorContentObject createContentObject(String contentId, HandlePool pool) throws CMSUnavailableException,
				NodeIllegalArgumentException {
		if (pool == null || !(pool.getHandle() instanceof SQLHandle)) {
			return null;
		}
		return createContentObject(contentId, ((SQLHandle) pool.getHandle()).getDBHandle());
	}

	/**
	 * Read the object with the given contentid from the given (content repository) datasource
	 * @param contentId contentid
	 * @param datasource datasource
	 * @return object or null if it does not exist
	 * @throws CMSUnavailableException if the repository cannot be read
	 * @throws NodeIllegalArgumentException if the contentid is malformed
	 */
	public static ElbedorContentObject createContentObject(String contentId, Datasource datasource) throws CMSUnavailableException,
				NodeIllegalArgumentException {
		if (!(datasource instanceof CNDatasource)) {
			return null;
		}
		if (datasource instanceof MCCRDatasource) {
			return ((MCCRDatasource) datasource).getContentObject(contentId);
		}
		return createContentObject(contentId, ((CNDatasource) datasource).getHandle().getDBHandle());
	}

	/**
	 * Read the given attributes of the given objects in one query
	 * @param datasource datasource
	 * @param objects objects ({@link ElbedorContentObject}s or {@link ResolvableElbedorContentObject}s)
	 * @param attributes attribute names (null for all)
	 * @param versionTimestamp version timestamp (the repository holds only current versions)
	 * @throws SQLException
	 */
	public static void prefillContentObjects(Datasource datasource, Collection objects, String[] attributes, int versionTimestamp) throws SQLException {
		Map<DBHandle, List<ElbedorContentObject>> byHandle = new HashMap<DBHandle, List<ElbedorContentObject>>();

		for (Iterator i = objects.iterator(); i.hasNext();) {
			Object o = i.next();
			ElbedorContentObject object = o instanceof ResolvableElbedorContentObject ? ((ResolvableElbedorContentObject) o).getContentobject()
					: o instanceof ElbedorContentObject ? (ElbedorContentObject) o : null;

			if (object != null && !isTemporary(object.getContentId())) {
				byHandle.computeIfAbsent(object.getHandle(), h -> new ArrayList<ElbedorContentObject>()).add(object);
			}
		}
		for (Map.Entry<DBHandle, List<ElbedorContentObject>> entry : byHandle.entrySet()) {
			loadAttributes(entry.getKey(), entry.getValue(), attributes);
		}
	}

	/**
	 * Remove the object from the caches. Objects are not cached (every read goes to the database),
	 * so there is nothing to remove.
	 * @param datasource datasource
	 * @param contentId contentid
	 */
	public static void uncacheObject(WriteableDatasource datasource, String contentId) {}

	/**
	 * Read attributes of objects of one database
	 * @param handle database handle
	 * @param objects objects
	 * @param names attribute names (null for all)
	 * @throws SQLException
	 */
	static void loadAttributes(DBHandle handle, List<ElbedorContentObject> objects, String[] names) throws SQLException {
		if (objects.isEmpty()) {
			return;
		}
		Map<String, ElbedorContentObject> byId = new HashMap<String, ElbedorContentObject>();
		StringBuilder sql = new StringBuilder("SELECT * FROM contentattribute WHERE contentid IN (");
		List<Object> params = new ArrayList<Object>();

		for (ElbedorContentObject object : objects) {
			sql.append(params.isEmpty() ? "?" : ", ?");
			params.add(object.getContentId());
			byId.put(object.getContentId(), object);
			if (names == null) {
				object.attributes.keySet().retainAll(object.modified);
				object.loaded = true;
			} else {
				for (String name : names) {
					if (!object.modified.contains(name)) {
						object.attributes.put(name, new ArrayList());
					}
				}
			}
		}
		sql.append(")");
		if (names != null) {
			if (names.length == 0) {
				return;
			}
			sql.append(" AND name IN (");
			for (int i = 0; i < names.length; i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(names[i]);
			}
			sql.append(")");
		}
		sql.append(" ORDER BY contentid, name, sortorder");
		Map<String, int[]> types = DatatypeHelper.getAttributeTypes(handle);

		try (Connection c = handle.getConnection(); PreparedStatement st = c.prepareStatement(sql.toString())) {
			for (int i = 0; i < params.size(); i++) {
				st.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					ElbedorContentObject object = byId.get(rs.getString("contentid"));
					String name = rs.getString("name");

					if (object.modified.contains(name)) {
						continue;
					}
					object.attributes.computeIfAbsent(name, n -> new ArrayList()).add(ElbedorContentObject.readValue(rs, types.get(name)));
				}
			}
		}
	}
}
