/*
 * Copies a row, and the rows collected with it, within the same database through the callbacks of
 * the structure copy. getObjectStructure finds the start row from the copy properties ${table} and
 * ${id} and makes every collected object a main object. copyObject inserts rows of normal tables
 * in the first run, keeping the generated key as new id, and rows of cross tables in the second
 * run, with their references set to the copies. updateObjectLinks rewrites the reference columns
 * of a copied row to the new ids of copied targets. Objects are looked up through ObjectHelper
 * with exclusion checks off.
 */
package com.elbedor.lib.cmd.dbcopy;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.nodecopy.AbstractCopyController;
import com.elbedor.contentnode.nodecopy.ObjectHelper;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copy controller for a plain copy of an object structure within the database: the object given by the copy
 * properties ${table} and ${id} is copied with all objects found through its deep copy references. Copied rows
 * get new ids and their references to copied objects are set to the copies.
 */
public class DBCopyController extends AbstractCopyController {

	/**
	 * Work phase begun by startCopy; when null, startCopy does nothing.
	 */
	protected IWorkPhase rootWorkPhase;

	public void setRootWorkPhase(IWorkPhase rootWorkPhase) {
		this.rootWorkPhase = rootWorkPhase;
	}

	public void startCopy(StructureCopy copy) throws StructureCopyException {
		if (rootWorkPhase != null) {
			rootWorkPhase.begin();
		}
	}

	public void getObjectStructure(StructureCopy copy, Map allObjects, Map mainObjects) throws StructureCopyException {
		Table table = copy.getTables().getTable(copy.resolveProperties("${table}"));

		if (table == null) {
			throw new StructureCopyException("Unknown table {" + copy.resolveProperties("${table}") + "}");
		}
		// The id comes from ${id} with null as default; allObjects is handed to the table lookup,
		// and everything in it afterwards is also made a main object, so each collected row is
		// copied.
		table.getObjectByID(copy, copy.getConnection(), ObjectTransformer.getInteger(copy.resolveProperties("${id}"), null), allObjects, false, null, null);
		mainObjects.putAll(allObjects);
	}

	public void beginCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException {
	}

	/**
	 * Insert a copy of the row. Cross table rows are inserted with their references set to the copies.
	 */
	public int copyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException {
		Table table = object.getSourceTable();

		// Example: the first run on a cross table or the second run on a normal table returns 3
		// (ignored), so normal rows are inserted before cross table rows.
		if (firstRun == table.isCrossTable()) {
			return 3;
		}
		String[] cols = table.getAllButIdColumn();
		PreparedStatement st = null;
		ResultSet res = null;

		try {
			st = copy.getConnection().prepareStatement(table.getInsertCommand(), Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < cols.length; i++) {
				DBObject referenced = object.getReference(cols[i]);

				// In a cross table a column with a resolved reference takes the referenced
				// object's getId, which is its new id once it was copied in the first run; all
				// other columns keep the source value.
				st.setObject(i + 1, table.isCrossTable() && referenced != null ? referenced.getId() : object.getColValue(cols[i]));
			}
			st.executeUpdate();
			// Only normal tables read back the generated key; a cross table row keeps a null new
			// id, so updateObjectLinks skips it.
			if (!table.isCrossTable()) {
				res = st.getGeneratedKeys();
				if (res.next()) {
					object.setNewId(Integer.valueOf(res.getInt(1)));
				}
			}
			return 0;
		} catch (SQLException e) {
			throw new StructureCopyException("Error while copying {" + object + "}", e);
		} finally {
			DB.close(res);
			DB.close(st);
		}
	}

	/**
	 * Set the references of the copy to the copies of the referenced objects
	 */
	public void updateObjectLinks(StructureCopy copy, DBObject object) throws StructureCopyException {
		Table table = object.getSourceTable();
		String[] refCols = table.getReferenceColumns();
		List cols = new ArrayList();
		List values = new ArrayList();

		for (int i = 0; i < refCols.length; i++) {
			DBObject referenced = object.getReference(refCols[i]);

			// Targets that got no new id, such as rows outside the copy, keep their old value in
			// the column.
			if (referenced != null && referenced.getNewId() != null) {
				cols.add(refCols[i]);
				values.add(referenced.getNewId());
			}
		}
		// No statement is run when no reference changes or this row itself was not given a new id.
		if (cols.isEmpty() || object.getNewId() == null) {
			return;
		}
		PreparedStatement st = null;

		try {
			st = copy.getConnection().prepareStatement("UPDATE " + table.getName() + " SET " + StringUtils.merge(cols.toArray(), ", ", "", " = ?") + " WHERE "
					+ table.getIdcol() + " = ?");
			// Parameters are the new reference values in column order, then the row's new id for
			// the WHERE clause.
			for (int i = 0; i < values.size(); i++) {
				st.setObject(i + 1, values.get(i));
			}
			st.setObject(values.size() + 1, object.getNewId());
			st.executeUpdate();
		} catch (SQLException e) {
			throw new StructureCopyException("Error while updating the references of {" + object + "}", e);
		} finally {
			DB.close(st);
		}
	}

	public void finishCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException {
	}

	public void finishCopy(StructureCopy copy) throws StructureCopyException {
	}

	public void postCommit(StructureCopy copy) {
	}

	public void handleErrors(StructureCopy copy, Exception e) throws StructureCopyException {
	}

	/**
	 * Links to objects which are not copied stay as they are
	 */
	public void handleUnsatisfiedLink(StructureCopy copy, DBObject object, ReferenceDescriptor reference, Table table, Object id) {
	}

	public DBObject getObjectByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject, boolean checkForExclusions)
			throws StructureCopyException {
		// The checkForExclusions argument is not passed on; lookups here always run with false.
		return ObjectHelper.getObjectFromNodeDBByID(copy, table, id, referenceName, referencingObject, false);
	}

	public List getObjects(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map allObjects, String referenceName,
			DBObject referencedObject) throws StructureCopyException {
		return ObjectHelper.getObjectsFromNodeDB(copy, table, fromClause, restriction, params, allObjects, referenceName, referencedObject);
	}
}
