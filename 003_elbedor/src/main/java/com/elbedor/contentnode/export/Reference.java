package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.handler.AbstractImportExportHandler;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;

import java.io.Serializable;

/**
 * Reference from an exported object to another object (by its global id), stored with the
 * object in the package and set into the {@link com.elbedor.contentnode.export.importhandler.ImportReference}
 * field of the same name when imported.
 */
public class Reference implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the reference (the column)
	 */
	protected String name;

	/**
	 * Table of the referenced object
	 */
	protected String table;

	/**
	 * Global id of the referenced object
	 */
	protected GlobalId globalId;

	/**
	 * T_TYPE of the referenced object (0 if unknown)
	 */
	protected int ttype;

	/**
	 * True if the import may ignore the reference when it has no field for it
	 */
	protected boolean optional;

	/**
	 * Create a reference
	 * @param name name
	 * @param table table of the referenced object
	 * @param globalId global id of the referenced object
	 * @param ttype T_TYPE of the referenced object
	 * @param optional true for optional references
	 */
	public Reference(String name, String table, GlobalId globalId, int ttype, boolean optional) {
		this.name = name;
		this.table = table;
		this.globalId = globalId;
		this.ttype = ttype;
		this.optional = optional;
	}

	/**
	 * Create a reference to the given object, with the table of the export handler of its type
	 * @param export export
	 * @param name name
	 * @param object referenced object (may be null)
	 * @return reference or null if the object is null
	 * @throws NodeException
	 */
	public static Reference create(Export export, String name, NodeObject object) throws NodeException {
		if (object == null) {
			return null;
		}
		int ttype = export.getTType(object);
		AbstractImportExportHandler<?> handler = (AbstractImportExportHandler<?>) export.getExportHandler(ttype);

		return new Reference(name, handler.getTableId(), object.getGlobalId(), ttype, false);
	}

	/**
	 * Create a reference to the given object in the given table
	 * @param name name
	 * @param table table
	 * @param object referenced object (may be null)
	 * @return reference or null if the object is null
	 * @throws NodeException
	 */
	public static Reference create(String name, String table, NodeObject object) throws NodeException {
		return object != null ? create(name, table, object.getGlobalId()) : null;
	}

	/**
	 * Create a reference to the object with the global id in the given table
	 * @param name name
	 * @param table table
	 * @param globalId global id (may be null)
	 * @return reference or null if the global id is null
	 */
	public static Reference create(String name, String table, GlobalId globalId) {
		return globalId != null ? new Reference(name, table, globalId, 0, false) : null;
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the table of the referenced object
	 * @return table
	 */
	public String getTable() {
		return table;
	}

	/**
	 * Get the global id of the referenced object
	 * @return global id
	 */
	public GlobalId getGlobalId() {
		return globalId;
	}

	/**
	 * Get the T_TYPE of the referenced object
	 * @return ttype
	 */
	public int getTType() {
		return ttype;
	}

	/**
	 * Check whether the reference is optional
	 * @return true for optional references
	 */
	public boolean isOptional() {
		return optional;
	}

	@Override
	public String toString() {
		return name + " -> " + table + " " + globalId;
	}
}
