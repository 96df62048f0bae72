/*
 * Reads each row of a JDBC result set into a map keyed by lower-case column label and appends it
 * as a SimpleResultRow, so repeated process calls gather several result sets into one list.
 */
package com.elbedor.lib.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Result processor that keeps all rows of the result in memory.
 */
public class SimpleResultProcessor implements ResultProcessor, Iterable<SimpleResultRow> {

	private List<SimpleResultRow> rows = new ArrayList<SimpleResultRow>();

	/**
	 * @see com.elbedor.lib.db.ResultProcessor#process(java.sql.ResultSet)
	 */
	public void process(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();

		while (rs.next()) {
			Map<String, Object> values = new HashMap<String, Object>();

			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Lower-casing matches SimpleResultRow.getObject, which lower-cases its argument;
				// if two columns share a label, the later one wins.
				values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
			}
			rows.add(new SimpleResultRow(values));
		}
	}

	/**
	 * @see com.elbedor.lib.db.ResultProcessor#takeOver(com.elbedor.lib.db.ResultProcessor)
	 */
	public void takeOver(ResultProcessor p) {
		if (p instanceof SimpleResultProcessor) {
			// Shares the other processor's list rather than copying it; any other processor type
			// leaves the rows unchanged.
			rows = ((SimpleResultProcessor) p).rows;
		}
	}

	/**
	 * @return iterator over the rows
	 */
	public Iterator<SimpleResultRow> iterator() {
		return rows.iterator();
	}

	/**
	 * @return number of rows
	 */
	public int size() {
		return rows.size();
	}
}
