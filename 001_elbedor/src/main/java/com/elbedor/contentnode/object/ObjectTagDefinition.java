package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of an object property: the object tag (with obj_id 0) that objects of the target
 * type get, with its objprop row (name and description in the dictionary, category, sync
 * settings) and the nodes it is restricted to.
 */
public class ObjectTagDefinition extends AbstractContentObject {

	/**
	 * T_TYPE of object property definitions
	 */
	public final static int TYPE = 40;

	/**
	 * Create the definition from the row of its object tag
	 * @param rs result set
	 * @throws SQLException
	 */
	public ObjectTagDefinition(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new definition, that is not stored yet
	 */
	public ObjectTagDefinition() {
	}

	@Override
	protected String getTableName() {
		return "objtag";
	}

	/**
	 * Get the object tag of the definition
	 * @return object tag
	 * @throws NodeException
	 */
	public ObjectTag getObjectTag() throws NodeException {
		return t().getObject(ObjectTag.class, id);
	}

	/**
	 * Get the name (of the object tag)
	 * @return name
	 */
	public String getName() {
		return (String) getField("name");
	}

	/**
	 * Get the type of the objects, that get the object tag
	 * @return T_TYPE
	 */
	public int getTargetType() {
		return ObjectTransformer.getInt(getField("obj_type"), 0);
	}

	/**
	 * objprop row of the definition (loaded on first use)
	 */
	private Map<String, Object> objprop;

	/**
	 * Get a column of the objprop row
	 * @param column column
	 * @return value or null
	 * @throws NodeException
	 */
	protected Object getObjProp(String column) throws NodeException {
		if (objprop == null) {
			objprop = DBUtils.select("SELECT * FROM objprop WHERE objtag_id = ?", st -> st.setObject(1, id), rs -> {
				Map<String, Object> row = new HashMap<String, Object>();

				if (rs.next()) {
					ResultSetMetaData meta = rs.getMetaData();

					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					}
				}
				return row;
			});
		}
		return objprop.get(column);
	}

	/**
	 * Get the id of the objprop row
	 * @return id or 0
	 * @throws NodeException
	 */
	public int getObjectPropId() throws NodeException {
		return ObjectTransformer.getInt(getObjProp("id"), 0);
	}

	/**
	 * Get the dictionary id of the name
	 * @return output id
	 * @throws NodeException
	 */
	public int getNameId() throws NodeException {
		return ObjectTransformer.getInt(getObjProp("name_id"), 0);
	}

	/**
	 * Get the dictionary id of the description
	 * @return output id
	 * @throws NodeException
	 */
	public int getDescriptionId() throws NodeException {
		return ObjectTransformer.getInt(getObjProp("description_id"), 0);
	}

	/**
	 * Get the category
	 * @return category or null
	 * @throws NodeException
	 */
	public ObjectTagDefinitionCategory getCategory() throws NodeException {
		return t().getObject(ObjectTagDefinitionCategory.class, getObjProp("category_id"));
	}

	/**
	 * Check whether the object tag is synchronized between the language variants of pages
	 * @return true if synchronized
	 * @throws NodeException
	 */
	public boolean isSyncContentset() throws NodeException {
		return ObjectTransformer.getBoolean(getObjProp("sync_contentset"), false);
	}

	/**
	 * Check whether the object tag is synchronized between the page variants
	 * @return true if synchronized
	 * @throws NodeException
	 */
	public boolean isSyncVariants() throws NodeException {
		return ObjectTransformer.getBoolean(getObjProp("sync_variants"), false);
	}

	/**
	 * Check whether the object tag is synchronized between the objects of a channel set
	 * @return true if synchronized
	 * @throws NodeException
	 */
	public boolean isSyncChannelset() throws NodeException {
		return ObjectTransformer.getBoolean(getObjProp("sync_channelset"), false);
	}

	/**
	 * Get the nodes the definition is restricted to (empty for all nodes)
	 * @return nodes
	 * @throws NodeException
	 */
	public List<Node> getNodes() throws NodeException {
		return loadObjects(Node.class, "SELECT node_id AS id FROM objprop_node WHERE objprop_id = ? ORDER BY node_id", getObjectPropId());
	}
}
