package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * Access to the key/value settings of the table nodesetup (in the current transaction)
 */
public final class NodeSetup {

	/**
	 * Keys of the table nodesetup
	 */
	public enum NODESETUP_KEY {
		version, linkchecker, maintenancemode, maintenancebanner
	}

	/**
	 * Get the values of the key
	 * @param key key
	 * @return values or null when the key is not set
	 * @throws NodeException
	 */
	public static NodeSetupValuePair getKeyValue(NODESETUP_KEY key) throws NodeException {
		return DBUtils.select("SELECT intvalue, textvalue FROM nodesetup WHERE name = ?", st -> st.setString(1, key.name()),
				rs -> rs.next() ? new NodeSetupValuePair(rs.getInt("intvalue"), rs.getString("textvalue")) : null);
	}

	/**
	 * Set the int value of the key
	 * @param key key
	 * @param intValue int value
	 * @throws NodeException
	 */
	public static void setKeyValue(NODESETUP_KEY key, int intValue) throws NodeException {
		DBUtils.executeUpdate("INSERT INTO nodesetup (name, intvalue) VALUES (?, ?) ON DUPLICATE KEY UPDATE intvalue = ?", key.name(), intValue,
				intValue);
	}
}
