package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * A build of a bundle (row of the table bundlebuild)
 */
public class BuildInformation {

	/**
	 * Build id
	 */
	protected Integer id;

	/**
	 * Bundle id
	 */
	protected int bundleId;

	/**
	 * Name of the exported file (null before the export)
	 */
	protected String filename;

	/**
	 * Date of the build
	 */
	protected int date;

	/**
	 * Status code of the export
	 */
	protected int statusCode;

	/**
	 * Bundle
	 */
	protected BundleInformation bundle;

	/**
	 * Read the build with the given id
	 * @param id build id
	 * @throws NodeException if the build does not exist
	 */
	public BuildInformation(int id) throws NodeException {
		boolean found = DBUtils.select("SELECT * FROM bundlebuild WHERE id = ?", st -> st.setInt(1, id), rs -> {
			if (!rs.next()) {
				return false;
			}
			this.id = rs.getInt("id");
			bundleId = rs.getInt("bundle_id");
			filename = rs.getString("filename");
			date = rs.getInt("date");
			statusCode = rs.getInt("statuscode");
			return true;
		});

		if (!found) {
			throw new NodeException("Could not find bundle build {" + id + "}");
		}
		bundle = new BundleInformation(bundleId);
	}

	/**
	 * Get the id
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Get the bundle of the build
	 * @return bundle
	 */
	public BundleInformation getBundle() {
		return bundle;
	}

	/**
	 * Get the name of the exported file
	 * @return file name (null if not exported)
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Get the date of the build
	 * @return date (unix timestamp)
	 */
	public int getDate() {
		return date;
	}

	/**
	 * Get the status code of the export (0 ok, 1 missing references, 4 dry run, 5 not allowed)
	 * @return status code
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
