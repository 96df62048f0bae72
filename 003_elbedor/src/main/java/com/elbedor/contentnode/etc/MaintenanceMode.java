package com.elbedor.contentnode.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * Maintenance mode of the content server, stored in the table nodesetup (key maintenancemode:
 * int value 1 when on, text value the message)
 */
public final class MaintenanceMode {

	/**
	 * Switch the maintenance mode on or off
	 * @param enabled true to switch it on
	 * @param message message for the users, null to keep the current message
	 * @param showBanner true to show the message as banner, null to keep the setting
	 * @throws NodeException
	 */
	public static void set(boolean enabled, String message, Boolean showBanner) throws NodeException {
		NodeSetupValuePair current = NodeSetup.getKeyValue(NodeSetup.NODESETUP_KEY.maintenancemode);
		String text = message != null ? message : (current != null ? current.getTextValue() : null);
		DBUtils.executeUpdate("INSERT INTO nodesetup (name, intvalue, textvalue) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE intvalue = ?, textvalue = ?",
				NodeSetup.NODESETUP_KEY.maintenancemode.name(), enabled ? 1 : 0, text, enabled ? 1 : 0, text);
		if (showBanner != null) {
			DBUtils.executeUpdate("INSERT INTO nodesetup (name, intvalue) VALUES (?, ?) ON DUPLICATE KEY UPDATE intvalue = ?",
					NodeSetup.NODESETUP_KEY.maintenancebanner.name(), showBanner ? 1 : 0, showBanner ? 1 : 0);
		}
	}

	/**
	 * Check whether the maintenance mode is on
	 * @return true when on
	 * @throws NodeException
	 */
	public static boolean isEnabled() throws NodeException {
		NodeSetupValuePair current = NodeSetup.getKeyValue(NodeSetup.NODESETUP_KEY.maintenancemode);
		return current != null && current.getIntValue() == 1;
	}
}
