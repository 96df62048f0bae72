/*
 * Keeps the global IDs of a table's rows across a table-version restore, keyed by each row's local
 * "id" value. preRestore records the IDs into a shared map, and postRestore re-attaches them to
 * the restored rows and then empties the map, so the two calls must come in that order on the same
 * instance.
 */
package com.elbedor.contentnode.factory.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.lib.db.SimpleResultProcessor;
import com.elbedor.lib.db.SimpleResultRow;
import com.elbedor.lib.db.TableVersion;
import com.elbedor.lib.db.TableVersionRestoreProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Restore processor that preserves previously set GlobalIds
 */
public class PreserveGlobalIdRestoreProcessor implements TableVersionRestoreProcessor {
	/**
	 * Map where previously set GlobalIds are stored (map from local ID to global ID)
	 */
	protected Map<Integer, GlobalId> storedGlobalIds = new HashMap<>();

	@Override
	public void preRestore(TableVersion tableVersion, SimpleResultProcessor data) throws NodeException {
		String tableName = tableVersion.getTable();
		for (SimpleResultRow row : data) {
			int localId = row.getInt("id");
			GlobalId globalId = GlobalId.getGlobalId(tableName, localId, -1, false);
			// Rows with no existing global ID are not stored, so postRestore leaves them alone.
			if (globalId != null) {
				storedGlobalIds.put(localId, globalId);
			}
		}
	}

	@Override
	public void postRestore(TableVersion tableVersion, SimpleResultProcessor data) throws NodeException {
		String tableName = tableVersion.getTable();
		for (SimpleResultRow row : data) {
			int localId = row.getInt("id");
			GlobalId globalId = storedGlobalIds.get(localId);
			if (globalId != null) {
				AbstractFactory.synchronizeGlobalId(globalId, tableName, localId);
			}
		}
		// Emptying the map lets the instance be reused for another table without applying stale
		// IDs to rows that share a local ID.
		storedGlobalIds.clear();
	}
}
