package com.elbedor.lib.cmd.dbcopy;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Resolved reference: source table and link column, target table and how the reference is followed.
 */
public class ReferenceDescriptor {

	/**
	 * reference that is followed and copied with the object (deepcopy="true")
	 */
	public static final int TYPE_DEEPCOPY = 1;

	/**
	 * reference that is only linked: the target must be copied otherwise (deepcopy="false")
	 */
	public static final int TYPE_LINK = 2;

	/**
	 * reference that is only linked, a target outside the copy is no error (deepcopy="optional")
	 */
	public static final int TYPE_LINK_OPTIONAL = 3;

	/**
	 * reference that is not followed at all (any other deepcopy value)
	 */
	public static final int TYPE_IGNORE = 0;

	protected Reference reference;

	/**
	 * Create the descriptor
	 * @param reference configured reference
	 */
	public ReferenceDescriptor(Reference reference) {
		this.reference = reference;
	}

	public String getLinkColumn() {
		return reference.getCol();
	}

	public Table getSourceTable() {
		return reference.getSourceTable();
	}

	/**
	 * Get the target table of the reference
	 * @param copy structure copy
	 * @param object object holding the reference (may be null)
	 * @return target table or null
	 */
	public Table getTargetTable(StructureCopy copy, DBObject object) {
		return copy.getTables().getTable(reference.getTarget());
	}

	/**
	 * Get the name of the target table
	 * @return target table id
	 */
	public String getTargetTableId() {
		return reference.getTarget();
	}

	/**
	 * Get the type of the reference
	 * @return {@link #TYPE_DEEPCOPY}, {@link #TYPE_LINK}, {@link #TYPE_LINK_OPTIONAL} or {@link #TYPE_IGNORE}
	 */
	public int getReferenceType() {
		String deepcopy = reference.getDeepcopy();

		if ("true".equals(deepcopy)) {
			return TYPE_DEEPCOPY;
		} else if ("false".equals(deepcopy)) {
			return TYPE_LINK;
		} else if ("optional".equals(deepcopy)) {
			return TYPE_LINK_OPTIONAL;
		} else {
			return TYPE_IGNORE;
		}
	}

	/**
	 * Check whether objects of the source table referencing a copied object are copied too
	 * @return true for foreigndeepcopy="true"
	 */
	public boolean isForeignDeepCopy() {
		return "true".equals(reference.getForeigndeepcopy());
	}

	/**
	 * Check whether the object holds a value in the link column
	 * @param copy structure copy
	 * @param object object
	 * @return true if linked
	 */
	public boolean isObjectLinked(StructureCopy copy, DBObject object) {
		Object value = object.getColValue(getLinkColumn());

		if (value == null) {
			return false;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue() != 0;
		}
		return value.toString().length() > 0 && !"0".equals(value.toString());
	}

	/**
	 * Set the link of the object to the object with the given key
	 * @param object object holding the reference
	 * @param targetTable target table
	 * @param ttype object type of the target (may be null)
	 * @param key key of the target
	 */
	public void updateReference(DBObject object, Table targetTable, Integer ttype, StructureCopy.ObjectKey key) throws StructureCopyException {
		if (targetTable == null) {
			throw new StructureCopyException("Reference {" + getLinkColumn() + "} points to an unknown table");
		}
		object.setColValue(getLinkColumn(), key);
	}

	/**
	 * Get the objects of the source table that reference the given object, from the database (through the copy
	 * controller) and from the collected objects
	 * @param copy structure copy
	 * @param conn connection
	 * @param object referenced object
	 * @param allObjects collected objects
	 * @return list of referencing objects
	 * @throws StructureCopyException
	 */
	public List getLinkingObjects(StructureCopy copy, Connection conn, DBObject object, Map allObjects) throws StructureCopyException {
		List result = new Vector();
		Table sourceTable = getSourceTable();

		if (object.getOriginalId() != null && !(object.getOriginalId() instanceof Table.MultiReferenceKey)) {
			List found = copy.getCopyController().getObjects(copy, sourceTable, null, sourceTable.getName() + "." + getLinkColumn() + " = ?",
					new Object[] { object.getOriginalId() }, allObjects, getLinkColumn(), object);

			if (found != null) {
				for (Iterator i = found.iterator(); i.hasNext();) {
					DBObject linking = (DBObject) i.next();

					if (linking.getReference(getLinkColumn()) == null) {
						linking.setReference(getLinkColumn(), object);
					}
					if (!result.contains(linking)) {
						result.add(linking);
					}
				}
			}
		}
		if (allObjects != null) {
			StructureCopy.ObjectKey key = StructureCopy.ObjectKey.getObjectKey(object.getSourceTable(), object.getOriginalId());

			for (Iterator i = allObjects.values().iterator(); i.hasNext();) {
				DBObject candidate = (DBObject) i.next();

				if (candidate.getSourceTable() == sourceTable && !result.contains(candidate)
						&& (candidate.getReference(getLinkColumn()) == object || key.equals(candidate.getColValue(getLinkColumn())))) {
					result.add(candidate);
				}
			}
		}
		return result;
	}

	public String toString() {
		return getSourceTable().getId() + "." + getLinkColumn() + " -> " + reference.getTarget();
	}
}
