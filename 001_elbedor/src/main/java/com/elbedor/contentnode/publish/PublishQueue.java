package com.elbedor.contentnode.publish;

import java.util.List;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;

/**
 * Queue of the objects that the publish process must handle: each dirted object with the action that dirted it.
 */
public class PublishQueue {

	/**
	 * Actions that dirt an object
	 */
	public enum Action {
		CREATE, MODIFY, DELETE, DEPENDENCY
	}

	/**
	 * Dirt an object in the current transaction: put it into the publish queue
	 * @param objType object type
	 * @param objId object id
	 * @param action action that dirted the object
	 * @param channelId channel for which the object is dirted (0 for all)
	 * @return ids of the queue entries written
	 * @throws NodeException
	 */
	public static List<Integer> dirtObject(int objType, int objId, Action action, int channelId) throws NodeException {
		return DBUtils.executeInsert("INSERT INTO publishqueue (obj_type, obj_id, action, channel_id, timestamp) VALUES (?, ?, ?, ?, ?)",
				new Object[] { objType, objId, action.name(), channelId, TransactionManager.getCurrentTransaction().getUnixTimestamp() });
	}
}
