package com.elbedor.lib.cmd.dbcopy;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One row handled by the structure copy: its ids before and after the copy, its column values,
 * the objects it references and the objects referencing it.
 */
public class DBObject {

	protected Table sourceTable;

	protected String name;

	protected Object originalId;

	protected Object newId;

	protected int udate = -1;

	protected Map colValues = new HashMap();

	protected Map references = new HashMap();

	protected Map foreignReferences = new HashMap();

	protected Map metaProperties = new HashMap();

	/**
	 * object that caused this object to be found
	 */
	protected DBObject creationCauseObject;

	/**
	 * Create an object that is known by name only (data read elsewhere)
	 * @param sourceTable table
	 * @param name name (may be null)
	 */
	public DBObject(Table sourceTable, String name) {
		this.sourceTable = sourceTable;
		this.name = name;
	}

	/**
	 * Create an object from the current row of the result set
	 * @param sourceTable table
	 * @param id id of the row
	 * @param res result set positioned on the row
	 * @param creationCauseReference name of the reference that led to the object (may be null)
	 * @param creationCauseObject object that led to the object (may be null)
	 * @param foreignReference true if the object was found by a reference pointing to the cause object
	 * @throws SQLException
	 */
	public DBObject(Table sourceTable, Object id, ResultSet res, String creationCauseReference, DBObject creationCauseObject, boolean foreignReference)
			throws SQLException {
		this(sourceTable, (String) null);
		this.originalId = id;
		this.creationCauseObject = creationCauseObject;
		ResultSetMetaData metaData = res.getMetaData();

		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			colValues.put(metaData.getColumnLabel(i), res.getObject(i));
		}
	}

	public Table getSourceTable() {
		return sourceTable;
	}

	public String getName() {
		return name;
	}

	/**
	 * Get the id of the object: the new id, when set, otherwise the original id
	 * @return id
	 */
	public Object getId() {
		return newId != null ? newId : originalId;
	}

	public Object getOriginalId() {
		return originalId;
	}

	public void setOriginalId(Object originalId) {
		this.originalId = originalId;
	}

	public Object getNewId() {
		return newId;
	}

	public void setNewId(Object newId) {
		this.newId = newId;
	}

	public int getUdate() {
		return udate;
	}

	public void setUdate(int udate) {
		this.udate = udate;
	}

	public Object getColValue(String column) {
		return colValues.get(column);
	}

	public void setColValue(String column, Object value) {
		colValues.put(column, value);
	}

	public DBObject getReference(String column) {
		return (DBObject) references.get(column);
	}

	public void setReference(String column, DBObject object) {
		references.put(column, object);
	}

	public List getForeignReference(ReferenceDescriptor descriptor) {
		return (List) foreignReferences.get(descriptor);
	}

	public void setForeignReference(ReferenceDescriptor descriptor, List objects) {
		foreignReferences.put(descriptor, objects);
	}

	/**
	 * Add an object referencing this object through the given reference
	 * @param descriptor reference
	 * @param object referencing object
	 */
	public void addForeignReference(ReferenceDescriptor descriptor, DBObject object) {
		List objects = getForeignReference(descriptor);

		if (objects == null) {
			objects = new Vector();
			foreignReferences.put(descriptor, objects);
		}
		if (!objects.contains(object)) {
			objects.add(object);
		}
	}

	public Object getMetaProperty(String key) {
		return metaProperties.get(key);
	}

	public void setMetaProperty(String key, Object value) {
		metaProperties.put(key, value);
	}

	public DBObject getCreationCauseObject() {
		return creationCauseObject;
	}

	public String toString() {
		return sourceTable.getId() + "/" + getId();
	}
}
