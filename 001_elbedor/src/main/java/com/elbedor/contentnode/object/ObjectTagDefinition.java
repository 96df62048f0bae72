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
		if (objectTag == null) {
			objectTag = isEmptyId(id) ? new ObjectTag() : t().getObject(ObjectTag.class, id);
		}
		return objectTag;
	}

	/**
	 * Object tag of the definition (a new one for new definitions), stored by {@link #save()}
	 */
	private ObjectTag objectTag;

	/**
	 * Texts of the name and description by language, stored in the dictionary by {@link #save()}
	 */
	private Map<String, Map<Integer, String>> texts = new HashMap<String, Map<Integer, String>>();

	/**
	 * Objprop columns set, stored by {@link #save()}
	 */
	private Map<String, Object> objpropData = new HashMap<String, Object>();

	/**
	 * Set the name in the language
	 * @param name name
	 * @param languageId language id
	 */
	public void setName(String name, int languageId) {
		texts.computeIfAbsent("name_id", k -> new HashMap<Integer, String>()).put(languageId, name);
	}

	/**
	 * Set the description in the language
	 * @param description description
	 * @param languageId language id
	 */
	public void setDescription(String description, int languageId) {
		texts.computeIfAbsent("description_id", k -> new HashMap<Integer, String>()).put(languageId, description);
	}

	/**
	 * Set the type of the objects, that get the object tag
	 * @param targetType T_TYPE
	 * @throws NodeException
	 */
	public void setTargetType(int targetType) throws NodeException {
		getObjectTag().setObjType(targetType);
		setField("obj_type", targetType);
	}

	/**
	 * Set the category
	 * @param categoryId category id (null for none)
	 */
	public void setCategoryId(Integer categoryId) {
		objpropData.put("category_id", categoryId != null ? categoryId : 0);
	}

	/**
	 * Get the object tags of the objects, that have the object property
	 * @return object tags
	 * @throws NodeException
	 */
	public List<ObjectTag> getObjectTags() throws NodeException {
		String tagName = getName();
		int targetType = getTargetType();
		List<Integer> ids = DBUtils.select("SELECT id FROM objtag WHERE obj_id > 0 AND obj_type = ? AND name = ? ORDER BY id", st -> {
			st.setInt(1, targetType);
			st.setString(2, tagName);
		}, DBUtils.IDLIST);

		return t().getObjects(ObjectTag.class, ids);
	}

	/**
	 * Save the definition: its object tag (belonging to no object), its objprop row and its texts
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		ObjectTag tag = getObjectTag();

		// columns set on the definition are columns of its object tag
		for (Map.Entry<String, Object> column : modifiedData.entrySet()) {
			if ("construct_id".equals(column.getKey())) {
				tag.setConstructId(ObjectTransformer.getInteger(column.getValue(), 0));
			} else if ("name".equals(column.getKey())) {
				tag.setName(ObjectTransformer.getString(column.getValue(), null));
			} else {
				tag.setField(column.getKey(), column.getValue());
			}
		}
		modifiedData.clear();
		tag.setField("obj_id", 0);
		boolean modified = tag.save();

		id = tag.getId();
		data.putAll(tag.data);
		data.put("name", tag.getName());
		if (getObjectPropId() == 0) {
			DBUtils.executeInsert("INSERT INTO objprop (objtag_id) VALUES (?)", new Object[] { id });
			objprop = null;
			modified = true;
		}
		for (Map.Entry<String, Map<Integer, String>> text : texts.entrySet()) {
			int outputId = ObjectTransformer.getInt(getObjProp(text.getKey()), 0);

			if (outputId == 0) {
				outputId = DBUtils.executeInsert("INSERT INTO outputuser (uuid) VALUES (NULL)", new Object[0]).get(0);
				objpropData.put(text.getKey(), outputId);
			}
			saveTexts(outputId, text.getValue());
			modified = true;
		}
		texts.clear();
		for (Map.Entry<String, Object> column : objpropData.entrySet()) {
			DBUtils.executeUpdate("UPDATE objprop SET `" + column.getKey() + "` = ? WHERE objtag_id = ?", column.getValue(), id);
			modified = true;
		}
		objpropData.clear();
		objprop = null;
		if (nodes != null) {
			DBUtils.executeUpdate("DELETE FROM objprop_node WHERE objprop_id = ?", getObjectPropId());
			for (Node node : nodes) {
				DBUtils.executeUpdate("INSERT INTO objprop_node (objprop_id, node_id) VALUES (?, ?)", getObjectPropId(), node.getId());
			}
			nodes = null;
			modified = true;
		}
		return modified;
	}

	/**
	 * Store texts of a dictionary entry
	 * @param outputId id of the dictionary entry
	 * @param texts texts by language id
	 * @throws NodeException
	 */
	static void saveTexts(int outputId, Map<Integer, String> texts) throws NodeException {
		for (Map.Entry<Integer, String> text : texts.entrySet()) {
			if (DBUtils.executeUpdate("UPDATE dicuser SET value = ? WHERE output_id = ? AND language_id = ?", text.getValue(), outputId, text.getKey()) == 0) {
				DBUtils.executeUpdate("INSERT INTO dicuser (output_id, language_id, value) VALUES (?, ?, ?)", outputId, text.getKey(), text.getValue());
			}
		}
	}

	/**
	 * Delete the definition with its object tag, objprop row and node restrictions
	 * @throws NodeException
	 */
	@Override
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM objprop_node WHERE objprop_id = ?", getObjectPropId());
		DBUtils.executeUpdate("DELETE FROM objprop WHERE objtag_id = ?", id);
		getObjectTag().delete();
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
		if (nodes == null) {
			nodes = loadObjects(Node.class, "SELECT node_id AS id FROM objprop_node WHERE objprop_id = ? ORDER BY node_id", getObjectPropId());
		}
		return nodes;
	}

	/**
	 * Nodes as last returned by {@link #getNodes()}; nodes added to or removed from the list are stored by {@link #save()}
	 */
	private List<Node> nodes;
}
