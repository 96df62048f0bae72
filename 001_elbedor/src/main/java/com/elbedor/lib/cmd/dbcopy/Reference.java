package com.elbedor.lib.cmd.dbcopy;

import com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBreferenceTypeImpl;

import java.sql.Connection;

/**
 * A configured reference of a table: column col of the table points to table target.
 */
public class Reference extends JAXBreferenceTypeImpl {

	/**
	 * table holding the reference
	 */
	protected Table sourceTable;

	/**
	 * descriptor (one per reference)
	 */
	protected ReferenceDescriptor descriptor;

	/**
	 * Set the table holding the reference
	 * @param sourceTable table
	 */
	public void setSourceTable(Table sourceTable) {
		this.sourceTable = sourceTable;
	}

	/**
	 * Get the table holding the reference
	 * @return table
	 */
	public Table getSourceTable() {
		return sourceTable;
	}

	/**
	 * Get the descriptor of the reference
	 * @param conn connection
	 * @return descriptor
	 */
	public ReferenceDescriptor getReferenceDescriptor(Connection conn) {
		if (descriptor == null) {
			descriptor = new ReferenceDescriptor(this);
		}
		return descriptor;
	}
}
