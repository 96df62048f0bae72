package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An object selected in an overview (table ds_obj): for overviews of selected objects the object,
 * for overviews of folders a folder whose objects are listed.
 */
public class OverviewEntry extends AbstractContentObject {

	/**
	 * T_TYPE of overview entries
	 */
	public final static int TYPE_OVERVIEWENTRY = 10029;

	/**
	 * Create the entry from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public OverviewEntry(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new entry, that is not stored yet
	 */
	public OverviewEntry() {
	}

	@Override
	protected String getTableName() {
		return "ds_obj";
	}

	/**
	 * Get the id of the selected object
	 * @return object id
	 */
	public Integer getObjectId() {
		return ObjectTransformer.getInteger(getField("o_id"), null);
	}

	/**
	 * Set the id of the selected object
	 * @param objectId object id
	 */
	public void setObjectId(Integer objectId) {
		setField("o_id", objectId);
	}

	/**
	 * Get the position of the entry
	 * @return position
	 */
	public int getObjectOrder() {
		return ObjectTransformer.getInt(getField("obj_order"), 0);
	}

	/**
	 * Set the position of the entry
	 * @param objectOrder position
	 */
	public void setObjectOrder(int objectOrder) {
		setField("obj_order", objectOrder);
	}

	/**
	 * Get the node (channel), the object was selected in (0 for none)
	 * @return node id
	 */
	public int getNodeId() {
		return ObjectTransformer.getInt(getField("node_id"), 0);
	}

	/**
	 * Set the node (channel), the object was selected in
	 * @param nodeId node id
	 */
	public void setNodeId(Integer nodeId) {
		setField("node_id", nodeId);
	}

	/**
	 * Set the overview, the entry belongs to
	 * @param overviewId overview id
	 */
	public void setOverviewId(Integer overviewId) {
		setField("ds_id", overviewId);
	}
}
