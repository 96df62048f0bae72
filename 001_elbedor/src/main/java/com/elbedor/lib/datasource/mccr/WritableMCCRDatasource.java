package com.elbedor.lib.datasource.mccr;

import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.HandlePool;
import com.elbedor.lib.content.DatatypeHelper;
import com.elbedor.lib.db.DBHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Multichannelling content repository datasource that writes the objects of the channels
 * (the publish process writes every object once per channel it is visible in)
 */
public class WritableMCCRDatasource extends MCCRDatasource {

	/**
	 * Create a datasource
	 * @param id datasource id
	 * @param pool handle pool (of SQL handles)
	 * @param parameters datasource parameters
	 */
	public WritableMCCRDatasource(String id, HandlePool pool, Map parameters) {
		super(id, pool, parameters);
	}

	/**
	 * Write an object into the current channel (replacing an earlier version of it)
	 * @param objType object type
	 * @param objId object id
	 * @param channelsetId channelset id of the object (0 if none)
	 * @param motherId contentid of the mother object (null if none)
	 * @param attributes attribute values (collections for multivalue attributes)
	 * @param optimized names of the attributes that are also stored in a column quick_&lt;name&gt; of contentmap
	 * @throws DatasourceException
	 */
	public void writeObject(int objType, int objId, int channelsetId, String motherId, Map<String, Object> attributes, Collection<String> optimized)
			throws DatasourceException {
		String contentId = objType + "." + objId;
		DBHandle handle = getDBHandle();
		try (Connection c = handle.getConnection()) {
			for (String name : optimized) {
				addQuickColumn(c, name, attributes.get(name));
			}
			c.setAutoCommit(false);
			try {
				delete(c, contentId);
				int motherType = 0;
				int motherObjId = 0;
				if (motherId != null && motherId.indexOf('.') > 0) {
					motherType = Integer.parseInt(motherId.substring(0, motherId.indexOf('.')));
					motherObjId = Integer.parseInt(motherId.substring(motherId.indexOf('.') + 1));
				}
				try (PreparedStatement st = c.prepareStatement("INSERT INTO contentmap (contentid, obj_id, obj_type, mother_obj_id, mother_obj_type, motherid,"
						+ " updatetimestamp, channel_id, channelset_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
					st.setString(1, contentId);
					st.setInt(2, objId);
					st.setInt(3, objType);
					st.setInt(4, motherObjId);
					st.setInt(5, motherType);
					st.setString(6, motherId);
					st.setInt(7, (int) (System.currentTimeMillis() / 1000));
					st.setInt(8, channelId);
					st.setInt(9, channelsetId);
					st.executeUpdate();
				}
				for (Map.Entry<String, Object> entry : attributes.entrySet()) {
					writeAttribute(c, handle, contentId, objType, entry.getKey(), entry.getValue());
				}
				for (String name : optimized) {
					writeQuickColumn(c, contentId, name, attributes.get(name));
				}
				c.commit();
			} catch (SQLException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new DatasourceException("Could not write object {" + contentId + "} into channel " + channelId + " of datasource {" + id + "}", e);
		}
	}

	/**
	 * Define the type of an attribute unless it is defined already
	 * @param name attribute name
	 * @param attributeType attribute type (see {@link DatatypeHelper})
	 * @param multivalue true for multivalue attributes
	 * @param objType object type (0 for all)
	 * @throws DatasourceException
	 */
	public void defineAttributeType(String name, int attributeType, boolean multivalue, int objType) throws DatasourceException {
		try (Connection c = getDBHandle().getConnection();
				PreparedStatement st = c.prepareStatement("INSERT IGNORE INTO contentattributetype (name, attributetype, multivalue, objecttype) VALUES (?, ?, ?, ?)")) {
			st.setString(1, name);
			st.setInt(2, attributeType);
			st.setInt(3, multivalue ? 1 : 0);
			st.setInt(4, objType);
			if (st.executeUpdate() > 0) {
				DatatypeHelper.clear();
			}
		} catch (SQLException e) {
			throw new DatasourceException("Could not define attribute {" + name + "} in datasource {" + id + "}", e);
		}
	}

	/**
	 * Remove an object from the current channel
	 * @param contentId contentid
	 * @return true if the object was there
	 * @throws DatasourceException
	 */
	public boolean removeObject(String contentId) throws DatasourceException {
		try (Connection c = getDBHandle().getConnection()) {
			return delete(c, contentId) > 0;
		} catch (SQLException e) {
			throw new DatasourceException("Could not remove object {" + contentId + "} from channel " + channelId + " of datasource {" + id + "}", e);
		}
	}

	/**
	 * Delete the rows of an object in the current channel
	 * @param c connection
	 * @param contentId contentid
	 * @return number of deleted contentmap rows
	 * @throws SQLException
	 */
	protected int delete(Connection c, String contentId) throws SQLException {
		try (PreparedStatement attrs = c.prepareStatement("DELETE FROM contentattribute WHERE contentid = ? AND channel_id = ?");
				PreparedStatement map = c.prepareStatement("DELETE FROM contentmap WHERE contentid = ? AND channel_id = ?")) {
			attrs.setString(1, contentId);
			attrs.setInt(2, channelId);
			attrs.executeUpdate();
			map.setString(1, contentId);
			map.setInt(2, channelId);
			return map.executeUpdate();
		}
	}

	/**
	 * Store the value of an optimized attribute in its column quick_&lt;name&gt; of contentmap (made on first use)
	 * @param c connection
	 * @param contentId contentid
	 * @param name attribute name
	 * @param value value (first value of collections)
	 * @throws SQLException
	 */
	protected void writeQuickColumn(Connection c, String contentId, String name, Object value) throws SQLException {
		if (value instanceof Collection) {
			value = ((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).iterator().next();
		}
		String column = "quick_" + name.replaceAll("[^A-Za-z0-9_]", "_");
		if (c.getAutoCommit()) {
			addQuickColumn(c, name, value);
		}
		try (PreparedStatement st = c.prepareStatement("UPDATE contentmap SET " + column + " = ? WHERE contentid = ? AND channel_id = ?")) {
			st.setObject(1, value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : value);
			st.setString(2, contentId);
			st.setInt(3, channelId);
			st.executeUpdate();
		}
	}

	/**
	 * Make the column quick_&lt;name&gt; of contentmap unless it exists already
	 * @param c connection
	 * @param name attribute name
	 * @param value value (first value of collections)
	 * @throws SQLException
	 */
	private void addQuickColumn(Connection c, String name, Object value) throws SQLException {
		if (value instanceof Collection) {
			value = ((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).iterator().next();
		}
		String column = "quick_" + name.replaceAll("[^A-Za-z0-9_]", "_");
		try (Statement st = c.createStatement()) {
			st.executeUpdate("ALTER TABLE contentmap ADD COLUMN IF NOT EXISTS " + column + (value instanceof Number ? " BIGINT NULL" : " TEXT NULL"));
		}
	}

	/**
	 * Write the values of an attribute (the attribute type is defined on first use)
	 * @param c connection
	 * @param handle handle
	 * @param contentId contentid
	 * @param objType object type
	 * @param name attribute name
	 * @param value value (collection for multivalue attributes)
	 * @throws SQLException
	 */
	protected void writeAttribute(Connection c, DBHandle handle, String contentId, int objType, String name, Object value) throws SQLException {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? Collections.emptyList() : Collections.singletonList(value);
		if (values.isEmpty()) {
			return;
		}
		int[] type = DatatypeHelper.defineAttribute(c, handle, name, objType, values.size() == 1 ? values.iterator().next() : values);
		String column = DatatypeHelper.getColumn(type[0]);
		try (PreparedStatement ins = c.prepareStatement("INSERT INTO contentattribute (contentid, name, " + column + ", sortorder, channel_id) VALUES (?, ?, ?, ?, ?)")) {
			int sortorder = 1;
			for (Object v : values) {
				if (v instanceof Date) {
					v = new Timestamp(((Date) v).getTime());
				} else if (v instanceof Boolean) {
					v = ((Boolean) v).booleanValue() ? 1 : 0;
				}
				ins.setString(1, contentId);
				ins.setString(2, name);
				ins.setObject(3, v);
				ins.setInt(4, sortorder++);
				ins.setInt(5, channelId);
				ins.executeUpdate();
			}
		}
	}
}
