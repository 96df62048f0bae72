package com.elbedor.contentnode.scheduler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.object.Form;

import java.util.List;

/**
 * Job that purges old versions of objects (table nodeversion): versions older than the purge time are removed,
 * except the current (newest) version, the published version and, for objects planned to be published, the newest
 * major version (which is the one that will go online)
 */
public class PurgeVersionsJob {

	/**
	 * Purge the versions of all forms (also of deleted forms) older than the time
	 * @param purgeTimestamp purge time (unix timestamp)
	 * @return number of removed versions
	 * @throws NodeException
	 */
	public int purgeForms(int purgeTimestamp) throws NodeException {
		int removed = 0;
		List<Integer> formIds = DBUtils.select("SELECT DISTINCT o_id FROM nodeversion WHERE o_type = ? AND timestamp < ?", ps -> {
			ps.setInt(1, Form.TYPE_FORM);
			ps.setInt(2, purgeTimestamp);
		}, DBUtils.IDLIST);
		for (Integer formId : formIds) {
			boolean planned = DBUtils.select("SELECT planned FROM form WHERE id = ?", ps -> ps.setInt(1, formId), rs -> rs.next() && rs.getInt(1) != 0);
			removed += purge(Form.TYPE_FORM, formId, purgeTimestamp, planned);
		}
		return removed;
	}

	/**
	 * Purge the versions of an object older than the time
	 * @param objType object type
	 * @param objId object id
	 * @param purgeTimestamp purge time
	 * @param planned true if the object is planned to be published (its newest major version is kept)
	 * @return number of removed versions
	 * @throws NodeException
	 */
	protected int purge(int objType, int objId, int purgeTimestamp, boolean planned) throws NodeException {
		int current = DBUtils.select("SELECT id FROM nodeversion WHERE o_type = ? AND o_id = ? ORDER BY timestamp DESC, id DESC LIMIT 1", ps -> {
			ps.setInt(1, objType);
			ps.setInt(2, objId);
		}, rs -> rs.next() ? rs.getInt(1) : 0);
		int plannedVersion = !planned ? 0
				: DBUtils.select("SELECT id FROM nodeversion WHERE o_type = ? AND o_id = ? AND nodeversion LIKE '%.0' ORDER BY timestamp DESC, id DESC LIMIT 1",
						ps -> {
							ps.setInt(1, objType);
							ps.setInt(2, objId);
						}, rs -> rs.next() ? rs.getInt(1) : 0);
		return DBUtils.executeUpdate("DELETE FROM nodeversion WHERE o_type = ? AND o_id = ? AND timestamp < ? AND published = 0 AND id != ? AND id != ?",
				objType, objId, purgeTimestamp, current, plannedVersion);
	}
}
