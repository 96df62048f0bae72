package com.elbedor.lib.cmd.dbcopy;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBtableType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBtablesType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configured tables of a structure copy, by table id.
 */
public class Tables implements JAXBtablesType {

	protected Map<String, Table> tables = new LinkedHashMap<String, Table>();

	/**
	 * Id of the root table
	 */
	protected String roottable;

	/**
	 * Get the id of the root table (the table of the objects the copy starts with)
	 * @return root table id
	 */
	public String getRoottable() {
		return roottable;
	}

	/**
	 * Set the id of the root table
	 * @param roottable root table id
	 */
	public void setRoottable(String roottable) {
		this.roottable = roottable;
	}

	public JAXBtableType[] getTable() {
		return getTables();
	}

	public void setTable(JAXBtableType[] values) {
		tables.clear();
		for (int i = 0; i < values.length; i++) {
			tables.put(values[i].getId(), (Table) values[i]);
		}
	}

	/**
	 * Get the table with the given id
	 * @param id table id
	 * @return table or null
	 */
	public Table getTable(String id) {
		return tables.get(id);
	}

	/**
	 * Get all tables
	 * @return tables
	 */
	public Table[] getTables() {
		return tables.values().toArray(new Table[tables.size()]);
	}

	/**
	 * Get the first table having the property with the given value
	 * @param name property name
	 * @param value property value
	 * @return table or null
	 */
	public Table getTableWithProperty(String name, String value) {
		for (Table table : tables.values()) {
			if (value != null && value.equals(table.getProperty(name))) {
				return table;
			}
		}
		return null;
	}
}
