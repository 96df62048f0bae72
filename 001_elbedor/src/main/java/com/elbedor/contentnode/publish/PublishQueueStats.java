package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.ImageFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts of the publish queue per node and object type (dirted and delayed objects), refreshed on demand
 */
public class PublishQueueStats {

	/**
	 * The instance
	 */
	private static PublishQueueStats instance = new PublishQueueStats();

	/**
	 * Counts: node id -&gt; object type -&gt; {dirted, delayed} (entries for all channels count for the node of the object)
	 */
	protected Map<Integer, Map<Integer, int[]>> counts = new HashMap<>();

	/**
	 * Time of the last refresh (unix timestamp)
	 */
	protected int refreshed;

	/**
	 * Get the instance
	 * @return instance
	 */
	public static PublishQueueStats get() {
		return instance;
	}

	/**
	 * Count the entries of the publish queue again (in the current transaction)
	 * @throws NodeException
	 */
	public synchronized void refresh() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Map<Integer, Map<Integer, int[]>> newCounts = DBUtils.select(
				"SELECT CASE WHEN q.channel_id != 0 THEN q.channel_id"
						+ " WHEN q.obj_type = 10002 THEN (SELECT node_id FROM folder WHERE id = q.obj_id)"
						+ " WHEN q.obj_type = 10007 THEN (SELECT f.node_id FROM page p JOIN folder f ON p.folder_id = f.id WHERE p.id = q.obj_id)"
						+ " WHEN q.obj_type IN (10008, 10011) THEN (SELECT f.node_id FROM contentfile c JOIN folder f ON c.folder_id = f.id WHERE c.id = q.obj_id)"
						+ " WHEN q.obj_type = 10050 THEN (SELECT f.node_id FROM form o JOIN folder f ON o.folder_id = f.id WHERE o.id = q.obj_id)"
						+ " ELSE 0 END channel_id, q.obj_type, q.delay, COUNT(DISTINCT q.obj_id) c FROM publishqueue q WHERE q.action != 'DELETE'"
						+ " GROUP BY 1, q.obj_type, q.delay",
				rs -> {
					Map<Integer, Map<Integer, int[]>> result = new HashMap<>();
					while (rs.next()) {
						int objType = rs.getInt("obj_type") == ImageFile.TYPE_IMAGE ? File.TYPE_FILE : rs.getInt("obj_type");
						int[] count = result.computeIfAbsent(rs.getInt("channel_id"), id -> new HashMap<>()).computeIfAbsent(objType, type -> new int[2]);
						count[rs.getInt("delay") != 0 ? 1 : 0] += rs.getInt("c");
					}
					return result;
				});
		counts = newCounts;
		refreshed = t.getUnixTimestamp();
	}

	/**
	 * Get the number of dirted (not delayed) objects of a type in a node
	 * @param nodeId node id
	 * @param objType object type
	 * @return number of objects
	 */
	public synchronized int getCount(int nodeId, int objType) {
		return get(nodeId, objType)[0];
	}

	/**
	 * Get the number of delayed objects of a type in a node
	 * @param nodeId node id
	 * @param objType object type
	 * @return number of objects
	 */
	public synchronized int getDelayedCount(int nodeId, int objType) {
		return get(nodeId, objType)[1];
	}

	/**
	 * Get the time of the last refresh
	 * @return unix timestamp (0 if never refreshed)
	 */
	public synchronized int getRefreshed() {
		return refreshed;
	}

	/**
	 * Get the counts
	 * @param nodeId node id
	 * @param objType object type
	 * @return {dirted, delayed}
	 */
	protected int[] get(int nodeId, int objType) {
		Map<Integer, int[]> perType = counts.get(nodeId);
		int[] count = perType != null ? perType.get(objType == ImageFile.TYPE_IMAGE ? File.TYPE_FILE : objType) : null;
		return count != null ? count : new int[2];
	}
}
