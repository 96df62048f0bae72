package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * An import of a bundle build (row of the table bundleimport)
 */
public class ImportInformation {

	/**
	 * Import id
	 */
	protected Integer id;

	/**
	 * Id of the imported build
	 */
	protected int bundleBuildId;

	/**
	 * Date of the import
	 */
	protected int date;

	/**
	 * Read the import with the given id
	 * @param id import id
	 * @throws NodeException if the import does not exist
	 */
	public ImportInformation(int id) throws NodeException {
		boolean found = DBUtils.select("SELECT * FROM bundleimport WHERE id = ?", st -> st.setInt(1, id), rs -> {
			if (!rs.next()) {
				return false;
			}
			this.id = rs.getInt("id");
			bundleBuildId = rs.getInt("bundlebuild_id");
			date = rs.getInt("date");
			return true;
		});

		if (!found) {
			throw new NodeException("Could not find bundle import {" + id + "}");
		}
	}

	/**
	 * Get the id
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Get the id of the imported build
	 * @return build id
	 */
	public int getBundleBuildId() {
		return bundleBuildId;
	}

	/**
	 * Get the imported build
	 * @return build
	 * @throws NodeException
	 */
	public BuildInformation getBuild() throws NodeException {
		return new BuildInformation(bundleBuildId);
	}

	/**
	 * Get the date of the import
	 * @return date (unix timestamp)
	 */
	public int getDate() {
		return date;
	}
}
