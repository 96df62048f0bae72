package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * A bundle (row of the table bundle)
 */
public class BundleInformation {

	/**
	 * Bundle id
	 */
	protected Integer id;

	/**
	 * Name
	 */
	protected String name;

	/**
	 * Description
	 */
	protected String description;

	/**
	 * Global prefix
	 */
	protected String globalPrefix;

	/**
	 * Global id
	 */
	protected Integer globalId;

	/**
	 * Read the bundle with the given id
	 * @param id bundle id
	 * @throws NodeException if the bundle does not exist
	 */
	public BundleInformation(int id) throws NodeException {
		boolean found = DBUtils.select("SELECT * FROM bundle WHERE id = ?", st -> st.setInt(1, id), rs -> {
			if (!rs.next()) {
				return false;
			}
			this.id = rs.getInt("id");
			name = rs.getString("name");
			description = rs.getString("description");
			globalPrefix = rs.getString("globalprefix");
			globalId = rs.getInt("globalid");
			return true;
		});

		if (!found) {
			throw new NodeException("Could not find bundle {" + id + "}");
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
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the description
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the global prefix
	 * @return global prefix
	 */
	public String getGlobalPrefix() {
		return globalPrefix;
	}

	/**
	 * Get the global id
	 * @return global id
	 */
	public Integer getGlobalId() {
		return globalId;
	}
}
