package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tag of an object (object property).
 */
public class ObjectTag extends Tag {

	/**
	 * T_TYPE of these tags
	 */
	public final static int TYPE = 10113;

	/**
	 * Create the tag from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public ObjectTag(ResultSet rs) throws SQLException {
		super(rs);
		inTagId = rs.getInt("intag");
	}

	/**
	 * Create a new object tag, that is not stored yet
	 */
	public ObjectTag() {
	}

	/**
	 * Id of the tag, this tag is placed in (0 for none)
	 */
	private int inTagId;

	/**
	 * Tag, this new tag is placed in
	 */
	private ObjectTag inTagObject;

	/**
	 * Value texts by part id, copied from another tag and stored on save
	 */
	private Map<Integer, String> copiedValues;

	@Override
	protected String getTableName() {
		return "objtag";
	}

	/**
	 * Set the type of the object holding the tag
	 * @param objType T_TYPE
	 */
	public void setObjType(int objType) {
		setField("obj_type", objType);
	}

	/**
	 * Set the object holding the tag
	 * @param object object
	 * @throws NodeException
	 */
	public void setNodeObject(NodeObject object) throws NodeException {
		setField("obj_type", t().getTType(object.getClass()));
		setField("obj_id", object.getId());
	}

	/**
	 * Get the object holding the tag
	 * @return object or null
	 * @throws NodeException
	 */
	public NodeObject getNodeObject() throws NodeException {
		Class<? extends NodeObject> clazz = t().getClass(ObjectTransformer.getInt(getField("obj_type"), 0));

		return clazz != null ? t().getObject(clazz, getField("obj_id")) : null;
	}

	/**
	 * Set whether the object tag is inherited by the objects in a folder
	 * @param inheritable true if inheritable
	 */
	public void setInheritable(boolean inheritable) {
		setField("inheritable", inheritable);
	}

	/**
	 * Set whether the object tag must be filled
	 * @param required true if required
	 */
	public void setRequired(boolean required) {
		setField("required", required);
	}

	/**
	 * Get the definition of the object tag (the object tag with the same name and type, that belongs to no object)
	 * @return definition or null
	 * @throws NodeException
	 */
	public ObjectTagDefinition getDefinition() throws NodeException {
		int objType = ObjectTransformer.getInt(getField("obj_type"), 0);
		String tagName = getName();
		Integer defId = DBUtils.select("SELECT id FROM objtag WHERE obj_id = 0 AND obj_type = ? AND name = ?", st -> {
			st.setInt(1, objType);
			st.setString(2, tagName);
		}, DBUtils.firstInt("id"));

		return defId != null && defId > 0 ? t().getObject(ObjectTagDefinition.class, defId) : null;
	}

	/**
	 * Save the tag (with the tag it is placed in)
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		if (inTagObject != null && !isEmptyId(inTagObject.getId())) {
			inTagId = inTagObject.getId();
			setField("intag", inTagId);
		}
		return super.save();
	}

	/**
	 * Check whether the object tag is inherited by the objects in a folder
	 * @return true if inheritable
	 */
	public boolean isInheritable() {
		return ObjectTransformer.getBoolean(getField("inheritable"), false);
	}

	/**
	 * Check whether the object tag must be filled
	 * @return true if required
	 */
	public boolean isRequired() {
		return ObjectTransformer.getBoolean(getField("required"), false);
	}

	@Override
	protected String getValueColumn() {
		return "objtag_id";
	}

	/**
	 * Check whether the tag is placed inside another tag
	 * @return true when in a tag
	 */
	public boolean isIntag() {
		return inTagId > 0 || inTagObject != null;
	}

	/**
	 * Get the tag, this tag is placed in
	 * @return tag or null
	 * @throws NodeException
	 */
	public ObjectTag getInTagObject() throws NodeException {
		return inTagObject != null ? inTagObject : inTagId > 0 ? t().getObject(ObjectTag.class, inTagId) : null;
	}

	/**
	 * Set the tag, this tag is placed in
	 * @param inTagObject tag
	 */
	public void setInTagObject(ObjectTag inTagObject) {
		this.inTagObject = inTagObject;
	}

	/**
	 * Copy the construct, the enabled flag and the values of the other tag (stored on save)
	 * @param source other tag
	 * @throws NodeException
	 */
	public void copyFrom(ObjectTag source) throws NodeException {
		constructId = source.constructId;
		enabled = source.enabled;
		copiedValues = new LinkedHashMap<>();
		for (Value value : source.getValues()) {
			copiedValues.put(value.getPartId(), value.getValueText());
		}
	}

	/**
	 * Store the tag (inserting a new one) with its copied values
	 * @param objType type of the object holding the tag
	 * @param objId id of the object holding the tag
	 * @param shortName name of the tag without "object."
	 * @return true if the tag was created or changed
	 * @throws NodeException
	 */
	public boolean save(int objType, int objId, String shortName) throws NodeException {
		boolean isNew = id == null;

		if (id == null) {
			name = "object." + shortName;
			int inTag = inTagObject != null ? ObjectTransformer.getInt(inTagObject.getId(), 0) : inTagId;
			id = DBUtils.executeInsert("INSERT INTO objtag (obj_type, obj_id, construct_id, name, enabled, intag) VALUES (?, ?, ?, ?, ?, ?)",
					new Object[] { objType, objId, constructId, name, enabled ? 1 : 0, inTag }).get(0);
			inTagId = inTag;
		} else {
			DBUtils.executeUpdate("UPDATE objtag SET construct_id = ?, enabled = ? WHERE id = ?", constructId, enabled ? 1 : 0, id);
		}
		if (copiedValues != null) {
			for (Map.Entry<Integer, String> value : copiedValues.entrySet()) {
				if (DBUtils.executeUpdate("UPDATE `value` SET value_text = ? WHERE objtag_id = ? AND part_id = ?", value.getValue(), id, value.getKey()) == 0) {
					DBUtils.executeUpdate("INSERT INTO `value` (part_id, objtag_id, value_text) VALUES (?, ?, ?)", value.getKey(), id, value.getValue());
				}
			}
			copiedValues = null;
		}
		// the column values and values set on the tag (the tag stays with its object)
		setField("obj_type", objType);
		setField("obj_id", objId);
		return save() || isNew;
	}
}
