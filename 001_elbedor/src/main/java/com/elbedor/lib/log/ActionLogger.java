package com.elbedor.lib.log;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;

import java.util.List;

/**
 * Writes the action log of the content server (table logcmd).
 */
public class ActionLogger {

	/**
	 * Log an action of the current transaction's user
	 * @param cmdDescId id of the action (e.g. 340 for a deletion)
	 * @param objType type of the object
	 * @param objId id of the object
	 * @param objId2 second id, may be null
	 * @param info info text
	 * @return id of the log entry
	 * @throws NodeException
	 */
	public static int logCmd(int cmdDescId, int objType, Integer objId, Integer objId2, String info) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		List<Integer> ids = DBUtils.executeInsert("INSERT INTO logcmd (user_id, cmd_desc_id, o_type, o_id, o_id2, info, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { t.getUserId(), cmdDescId, objType, objId, objId2 != null ? objId2 : 0, info, t.getUnixTimestamp() });

		return ids.isEmpty() ? -1 : ids.get(0);
	}

	/**
	 * Log an action on an object of the current transaction's user
	 * @param cmdDescId id of the action
	 * @param clazz class of the object
	 * @param objId id of the object
	 * @return id of the log entry
	 * @throws NodeException
	 */
	public static int log(int cmdDescId, Class<? extends com.elbedor.contentnode.object.NodeObject> clazz, Object objId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		return logCmd(cmdDescId, t.getTType(clazz), com.elbedor.api.lib.etc.ObjectTransformer.getInteger(objId, null), null, null);
	}
}
