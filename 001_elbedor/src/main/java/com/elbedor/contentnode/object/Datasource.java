package com.elbedor.contentnode.object;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A datasource (selection list) with its entries, used by the parts of selection types
 */
public class Datasource extends AbstractContentObject {

	/**
	 * T_TYPE of datasources
	 */
	public final static int TYPE_DATASOURCE = 10024;

	/**
	 * T_TYPE of datasources as Integer (permissions on all datasources are stored with o_id 0)
	 */
	public final static Integer TYPE_DATASOURCE_INTEGER = Integer.valueOf(TYPE_DATASOURCE);

	/**
	 * Type of the permissions on single datasources (stored with the id of the datasource)
	 */
	public final static Integer TYPE_SINGLE_DATASOURCE_INTEGER = Integer.valueOf(TYPE_DATASOURCE);

	/**
	 * Create the datasource from its row
	 * @param rs result set
	 * @throws SQLException
	 */
	public Datasource(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Create a new datasource, that is not stored yet
	 */
	public Datasource() {
	}

	@Override
	protected String getTableName() {
		return "datasource";
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return (String) getField("name");
	}

	/**
	 * Set the name (unnamed datasources belong to a single part or value)
	 * @param name name
	 */
	public void setName(String name) {
		setField("name", name);
	}

	/**
	 * Kinds of the sources of the entries
	 */
	public enum SourceType {
		/**
		 * entries stored with the datasource
		 */
		staticDS(1),
		/**
		 * entries read from a url
		 */
		siteminderDS(2);

		/**
		 * Stored id
		 */
		private final int typeValue;

		SourceType(int typeValue) {
			this.typeValue = typeValue;
		}

		/**
		 * Get the stored id
		 * @return id
		 */
		public int getVal() {
			return typeValue;
		}
	}

	/**
	 * Get the source type
	 * @return source type (static when unset)
	 */
	public SourceType getSourceType() {
		int stored = ObjectTransformer.getInt(getField("source_type"), 1);

		for (SourceType type : SourceType.values()) {
			if (type.getVal() == stored) {
				return type;
			}
		}
		return SourceType.staticDS;
	}

	/**
	 * Set the source type
	 * @param sourceType source type
	 */
	public void setSourceType(SourceType sourceType) {
		setField("source_type", sourceType.getVal());
	}

	/**
	 * Get the parts of the selection types (29, 30, 32) that use the datasource
	 * @return parts
	 * @throws NodeException
	 */
	public List<Part> getParts() throws NodeException {
		return loadObjects(Part.class, "SELECT id FROM part WHERE type_id IN (29, 30, 32) AND info_int = ? ORDER BY id", id);
	}

	/**
	 * Entries as last returned by {@link #getEntries()}, stored by {@link #save()}
	 */
	private List<DatasourceEntry> entries;

	/**
	 * Get the entries in their order (loaded on first use); entries added to or removed from the list are stored by {@link #save()}
	 * @return entries
	 * @throws NodeException
	 */
	public List<DatasourceEntry> getEntries() throws NodeException {
		if (entries != null) {
			return entries;
		}
		entries = isEmptyId(id) ? new ArrayList<DatasourceEntry>()
				: loadObjects(DatasourceEntry.class, "SELECT id FROM datasource_value WHERE datasource_id = ? ORDER BY sorder, id", id);
		return entries;
	}

	/**
	 * Save the datasource with its entries (numbered in the order of the list)
	 * @return true if anything was written
	 * @throws NodeException
	 */
	@Override
	public boolean save() throws NodeException {
		boolean modified = super.save();

		if (entries != null) {
			List<Object> kept = new ArrayList<Object>();

			kept.add(id);
			int maxDsid = entries.stream().mapToInt(DatasourceEntry::getDsid).max().orElse(0);

			for (int i = 0; i < entries.size(); i++) {
				DatasourceEntry entry = entries.get(i);

				// entries without a number get the next free one
				if (entry.getDsid() == 0) {
					entry.setDsid(++maxDsid);
				}

				entry.setField("datasource_id", id);
				entry.setField("sorder", i + 1);
				modified |= entry.save();
				kept.add(entry.getId());
			}
			StringBuilder sql = new StringBuilder("DELETE FROM datasource_value WHERE datasource_id = ?");

			if (kept.size() > 1) {
				sql.append(" AND id NOT IN (").append(String.join(", ", java.util.Collections.nCopies(kept.size() - 1, "?"))).append(")");
			}
			modified |= DBUtils.executeUpdate(sql.toString(), kept.toArray()) > 0;
		}
		return modified;
	}

	@Override
	public void delete() throws NodeException {
		DBUtils.executeUpdate("DELETE FROM datasource_value WHERE datasource_id = ?", id);
		super.delete();
	}
}
