package com.elbedor.lib.cmd.dbcopy;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBPropertiesType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBtableTypeImpl;
import com.elbedor.lib.db.DB;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A configured table of the structure copy. Normal tables have one id column (idcol), cross tables
 * (type="cross") are identified by the columns listed in idcol (comma separated).
 */
public class Table extends JAXBtableTypeImpl {

	/**
	 * structure copy the table belongs to
	 */
	protected StructureCopy copy;

	/**
	 * all columns of the table, read from the database
	 */
	protected String[] columns;

	/**
	 * references of other tables (and this one) pointing to this table
	 */
	protected List foreignReferences = new Vector();

	/**
	 * modificators, created from the configured class names
	 */
	protected List modificators = new Vector();

	/**
	 * Set the structure copy
	 * @param copy structure copy
	 */
	void setStructureCopy(StructureCopy copy) {
		this.copy = copy;
	}

	/**
	 * Get a property of the table
	 * @param name name
	 * @return value or null
	 */
	public String getProperty(String name) {
		if (!isSetProperties()) {
			return null;
		}
		JAXBPropertiesType.PropertyType[] props = getProperties().getProperty();

		for (int i = 0; i < props.length; i++) {
			if (name.equals(props[i].getId())) {
				return props[i].getValue();
			}
		}
		return null;
	}

	public boolean isCrossTable() {
		return "cross".equals(getType());
	}

	/**
	 * Get the id columns of a cross table
	 * @return id columns
	 */
	public String[] getCrossTableId() {
		String[] cols = getIdcol().split(",");

		for (int i = 0; i < cols.length; i++) {
			cols[i] = cols[i].trim();
		}
		return cols;
	}

	/**
	 * Get the columns of the table except the id column (all columns of cross tables)
	 * @return columns
	 * @throws StructureCopyException
	 */
	public String[] getAllButIdColumn() throws StructureCopyException {
		if (columns == null) {
			Statement st = null;
			ResultSet res = null;

			try {
				st = copy.getConnection().createStatement();
				res = st.executeQuery("SELECT * FROM " + getName() + " WHERE 1 = 0");
				ResultSetMetaData metaData = res.getMetaData();
				List cols = new ArrayList();

				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					cols.add(metaData.getColumnName(i));
				}
				columns = (String[]) cols.toArray(new String[cols.size()]);
			} catch (SQLException e) {
				throw new StructureCopyException("Error while reading the columns of table {" + getName() + "}", e);
			} finally {
				DB.close(res);
				DB.close(st);
			}
		}
		if (isCrossTable()) {
			return columns;
		}
		List result = new ArrayList(Arrays.asList(columns));

		result.remove(getIdcol());
		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Get the insert statement for all columns but the id column
	 * @return SQL
	 * @throws StructureCopyException
	 */
	public String getInsertCommand() throws StructureCopyException {
		String[] cols = getAllButIdColumn();
		StringBuffer sql = new StringBuffer("INSERT INTO ").append(getName()).append(" (");
		StringBuffer values = new StringBuffer();

		for (int i = 0; i < cols.length; i++) {
			sql.append(i > 0 ? ", " : "").append(cols[i]);
			values.append(i > 0 ? ", ?" : "?");
		}
		return sql.append(") VALUES (").append(values).append(")").toString();
	}

	/**
	 * Generate the where part identifying the object, the values are added to vals
	 * @param object object
	 * @param vals list of values
	 * @return where part
	 */
	public String generateWhereStatement(DBObject object, List vals) {
		if (isCrossTable()) {
			String[] cols = getCrossTableId();
			Object[] refs = ((MultiReferenceKey) object.getId()).getReferences();
			StringBuffer where = new StringBuffer();

			for (int i = 0; i < cols.length; i++) {
				where.append(i > 0 ? " AND " : "").append(cols[i]).append(" = ?");
				vals.add(refs[i]);
			}
			return where.toString();
		}
		vals.add(object.getId());
		return getIdcol() + " = ?";
	}

	/**
	 * Get the link columns of the configured references
	 * @return columns
	 */
	public String[] getReferenceColumns() {
		if (!isSetReferences()) {
			return new String[0];
		}
		JAXBreferenceType[] refs = getReferences().getRef();
		String[] cols = new String[refs.length];

		for (int i = 0; i < refs.length; i++) {
			cols[i] = refs[i].getCol();
		}
		return cols;
	}

	/**
	 * Get the descriptor of the reference with the given link column
	 * @param copy structure copy
	 * @param column link column
	 * @return descriptor or null
	 */
	public ReferenceDescriptor getReferenceDescriptor(StructureCopy copy, String column) {
		if (column == null || !isSetReferences()) {
			return null;
		}
		JAXBreferenceType[] refs = getReferences().getRef();

		for (int i = 0; i < refs.length; i++) {
			if (column.equals(refs[i].getCol())) {
				return ((Reference) refs[i]).getReferenceDescriptor(copy.getConnection());
			}
		}
		return null;
	}

	/**
	 * Get the descriptor of the (first) reference pointing to the given table
	 * @param copy structure copy
	 * @param targetTable id of the target table
	 * @return descriptor or null
	 */
	public ReferenceDescriptor getReferenceDescriptorToTable(StructureCopy copy, String targetTable) {
		if (!isSetReferences()) {
			return null;
		}
		JAXBreferenceType[] refs = getReferences().getRef();

		for (int i = 0; i < refs.length; i++) {
			if (targetTable.equals(refs[i].getTarget())) {
				return ((Reference) refs[i]).getReferenceDescriptor(copy.getConnection());
			}
		}
		return null;
	}

	/**
	 * Get all references pointing to this table
	 * @return list of {@link Reference}s
	 */
	public List getAllForeignReferences() {
		return foreignReferences;
	}

	/**
	 * Get the references pointing to this table, whose objects are copied with the objects of this table
	 * @return list of {@link Reference}s
	 */
	public List getDeepCopyForeignReferences() {
		List result = new Vector();

		for (int i = 0; i < foreignReferences.size(); i++) {
			Reference ref = (Reference) foreignReferences.get(i);

			if (ref.getReferenceDescriptor(null).isForeignDeepCopy()) {
				result.add(ref);
			}
		}
		return result;
	}

	/**
	 * Get the object with the given id and collect its links
	 * @see #getObjectByID(StructureCopy, Connection, Object, Map, boolean, String, DBObject, boolean)
	 */
	public DBObject getObjectByID(StructureCopy copy, Connection conn, Object id, Map allObjects, boolean checkForExclusions, String referenceName,
			DBObject referencingObject) throws StructureCopyException {
		return getObjectByID(copy, conn, id, allObjects, checkForExclusions, referenceName, referencingObject, true);
	}

	/**
	 * Get the object with the given id: from the collected objects or through the copy controller. A newly found
	 * object is added to allObjects and (if getObjectLinks is set) its links are collected.
	 * @param copy structure copy
	 * @param conn connection
	 * @param id id
	 * @param allObjects collected objects (may be null)
	 * @param checkForExclusions true to check whether the object is excluded
	 * @param referenceName reference that led to the object (may be null)
	 * @param referencingObject object that led to the object (may be null)
	 * @param getObjectLinks true to collect the links of the object
	 * @return object or null
	 * @throws StructureCopyException
	 */
	public DBObject getObjectByID(StructureCopy copy, Connection conn, Object id, Map allObjects, boolean checkForExclusions, String referenceName,
			DBObject referencingObject, boolean getObjectLinks) throws StructureCopyException {
		StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(this, id);

		if (allObjects != null && allObjects.containsKey(key)) {
			return (DBObject) allObjects.get(key);
		}
		DBObject object = copy.getCopyController().getObjectByID(copy, this, id, referenceName, referencingObject, checkForExclusions);

		if (object != null && allObjects != null) {
			allObjects.put(key, object);
			if (getObjectLinks) {
				getObjectLinks(copy, conn, allObjects, object, checkForExclusions);
			}
		}
		return object;
	}

	/**
	 * Collect the links of the object: deep copy references are followed, link references are set when the
	 * target is collected already (otherwise resolved after the structure is complete), and objects referencing
	 * the object through foreign deep copy references are collected.
	 * @param copy structure copy
	 * @param conn connection
	 * @param allObjects collected objects
	 * @param object object
	 * @param checkForExclusions true to check for excluded objects
	 * @throws StructureCopyException
	 */
	public void getObjectLinks(StructureCopy copy, Connection conn, Map allObjects, DBObject object, boolean checkForExclusions)
			throws StructureCopyException {
		if (object == null || object instanceof ExcludedObject) {
			return;
		}
		ReferenceRestrictor restrictor = copy.getCopyController().getCurrentReferenceRestrictor();

		if (isSetReferences()) {
			JAXBreferenceType[] refs = getReferences().getRef();

			for (int i = 0; i < refs.length; i++) {
				ReferenceDescriptor descriptor = ((Reference) refs[i]).getReferenceDescriptor(conn);

				if (object.getReference(descriptor.getLinkColumn()) != null || !descriptor.isObjectLinked(copy, object)
						|| (restrictor != null && restrictor.isReferenceRestricted(copy, descriptor, object, false))) {
					continue;
				}
				Object value = object.getColValue(descriptor.getLinkColumn());
				Table target = descriptor.getTargetTable(copy, object);

				if (target == null || value instanceof StructureCopy.ObjectKey) {
					continue;
				}
				DBObject referenced = null;

				if (descriptor.getReferenceType() == ReferenceDescriptor.TYPE_DEEPCOPY) {
					referenced = target.getObjectByID(copy, conn, value, allObjects, checkForExclusions, descriptor.getLinkColumn(), object, true);
				} else if (descriptor.getReferenceType() != ReferenceDescriptor.TYPE_IGNORE && allObjects != null) {
					referenced = (DBObject) allObjects.get(StructureCopy.ObjectKey.getObjectKey(target, value));
				}
				if (referenced != null) {
					object.setReference(descriptor.getLinkColumn(), referenced);
				}
			}
		}
		for (int i = 0; i < foreignReferences.size(); i++) {
			ReferenceDescriptor descriptor = ((Reference) foreignReferences.get(i)).getReferenceDescriptor(conn);

			if (!descriptor.isForeignDeepCopy() || object.getForeignReference(descriptor) != null
					|| (restrictor != null && restrictor.isReferenceRestricted(copy, descriptor, object, true))) {
				continue;
			}
			object.setForeignReference(descriptor, descriptor.getLinkingObjects(copy, conn, object, allObjects));
		}
	}

	/**
	 * Resolve the link references of the object, that were not set while the structure was collected. Links to
	 * objects which are not collected are passed to {@link CopyController#handleUnsatisfiedLink}.
	 * @param copy structure copy
	 * @param allObjects collected objects
	 * @param object object
	 * @throws StructureCopyException
	 */
	public void resolveLinks(StructureCopy copy, Map allObjects, DBObject object) throws StructureCopyException {
		if (object instanceof ExcludedObject || !isSetReferences()) {
			return;
		}
		JAXBreferenceType[] refs = getReferences().getRef();

		for (int i = 0; i < refs.length; i++) {
			ReferenceDescriptor descriptor = ((Reference) refs[i]).getReferenceDescriptor(copy.getConnection());
			Object value = object.getColValue(descriptor.getLinkColumn());
			Table target = descriptor.getTargetTable(copy, object);

			if (descriptor.getReferenceType() == ReferenceDescriptor.TYPE_IGNORE || target == null || object.getReference(descriptor.getLinkColumn()) != null
					|| !descriptor.isObjectLinked(copy, object) || value instanceof StructureCopy.ObjectKey) {
				continue;
			}
			DBObject referenced = (DBObject) allObjects.get(StructureCopy.ObjectKey.getObjectKey(target, value));

			if (referenced != null) {
				object.setReference(descriptor.getLinkColumn(), referenced);
			} else {
				copy.getCopyController().handleUnsatisfiedLink(copy, object, descriptor, target, value);
			}
		}
	}

	/**
	 * Copy the object through the copy controller and run the modificators of the table for objects of the
	 * current run (normal tables in the first, cross tables in the second run)
	 * @param copy structure copy
	 * @param conn connection
	 * @param object object
	 * @param firstRun true for the first run
	 * @return action taken
	 * @throws StructureCopyException
	 */
	public int copyObject(StructureCopy copy, Connection conn, DBObject object, boolean firstRun) throws StructureCopyException {
		int action = copy.getCopyController().copyObject(copy, object, firstRun);

		if (firstRun != isCrossTable()) {
			for (int i = 0; i < modificators.size(); i++) {
				((ObjectModificator) modificators.get(i)).modifyObject(copy, conn, object, action);
			}
		}
		return action;
	}

	/**
	 * Add a modificator
	 * @param modificator modificator
	 */
	void addModificator(ObjectModificator modificator) {
		modificators.add(modificator);
	}

	public String toString() {
		return getId();
	}

	/**
	 * Key of an object of a cross table (or any object identified by more than one value)
	 */
	public static class MultiReferenceKey implements Serializable {

		private static final long serialVersionUID = 2395616358731425079L;

		protected Object[] references;

		/**
		 * Create a key
		 * @param references values
		 */
		public MultiReferenceKey(Object[] references) {
			this.references = references;
		}

		public Object[] getReferences() {
			return references;
		}

		public boolean equals(Object obj) {
			return obj instanceof MultiReferenceKey && Arrays.equals(StructureCopy.ObjectKey.normalize(references),
					StructureCopy.ObjectKey.normalize(((MultiReferenceKey) obj).references));
		}

		public int hashCode() {
			return Arrays.hashCode(StructureCopy.ObjectKey.normalize(references));
		}

		public String toString() {
			return Arrays.asList(references).toString();
		}
	}
}
