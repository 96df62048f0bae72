package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One key/value entry of a datasource (selection list) of the content server.
 */
public class DatasourceEntry extends AbstractContentObject {

	/**
	 * T_TYPE of datasource entries
	 */
	public final static int TYPE_DATASOURCE_ENTRY = 10028;

	private int datasourceId;

	private String key;

	private String value;

	/**
	 * Create a new entry, that is not stored yet
	 */
	public DatasourceEntry() {
	}

	/**
	 * Get the position of the entry in its datasource
	 * @return sort order
	 */
	public int getSortOrder() {
		return ObjectTransformer.getInt(getField("sorder"), 0);
	}

	/**
	 * Get the id of the entry within its datasource
	 * @return dsid
	 */
	public int getDsid() {
		return ObjectTransformer.getInt(getField("dsid"), 0);
	}

	/**
	 * Get the datasource
	 * @return datasource
	 * @throws NodeException
	 */
	public Datasource getDatasource() throws NodeException {
		return t().getObject(Datasource.class, getField("datasource_id"));
	}

	/**
	 * Create the entry from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public DatasourceEntry(ResultSet rs) throws SQLException {
		super(rs);
		datasourceId = rs.getInt("datasource_id");
		key = rs.getString("dskey");
		value = rs.getString("value");
	}

	@Override
	protected String getTableName() {
		return "datasource_value";
	}

	public int getDatasourceId() {
		return datasourceId;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Set the key
	 * @param key key
	 */
	public void setKey(String key) {
		this.key = key;
		setField("dskey", key);
	}

	/**
	 * Set the value
	 * @param value value
	 */
	public void setValue(String value) {
		this.value = value;
		setField("value", value);
	}

	/**
	 * Set the number of the entry (unique within its datasource)
	 * @param dsid number
	 */
	public void setDsid(int dsid) {
		setField("dsid", dsid);
	}

	/**
	 * Make an unsaved copy of the entry
	 * @return copy
	 */
	public DatasourceEntry copy() {
		DatasourceEntry copy = new DatasourceEntry();

		copy.setKey(key);
		copy.setValue(value);
		copy.setDsid(getDsid());
		return copy;
	}
}
