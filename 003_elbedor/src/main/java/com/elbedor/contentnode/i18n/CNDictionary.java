package com.elbedor.contentnode.i18n;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

/**
 * Access to the user dictionary (outputuser: the entries, dicuser: their texts per language)
 */
public class CNDictionary {

	/**
	 * Get the text of the dictionary entry in the first language it has
	 * @param outputId id of the entry
	 * @return text or null if the entry has none
	 * @throws NodeException
	 */
	public static String getOutputUserEntry(int outputId) throws NodeException {
		return DBUtils.select("SELECT value FROM dicuser WHERE output_id = ? ORDER BY language_id LIMIT 1", st -> st.setInt(1, outputId),
				rs -> rs.next() ? rs.getString("value") : null);
	}
}
