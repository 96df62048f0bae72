package com.elbedor.lib.db;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Hook of {@link TableVersion#restoreVersion(Object, int)}: called with the rows of the restored
 * version before and after they replace the current rows
 */
public interface TableVersionRestoreProcessor {

	/**
	 * Called before the restore
	 * @param tableVersion table version
	 * @param data rows of the version that is restored
	 * @throws NodeException
	 */
	void preRestore(TableVersion tableVersion, SimpleResultProcessor data) throws NodeException;

	/**
	 * Called after the restore
	 * @param tableVersion table version
	 * @param data rows of the version that was restored
	 * @throws NodeException
	 */
	void postRestore(TableVersion tableVersion, SimpleResultProcessor data) throws NodeException;
}
