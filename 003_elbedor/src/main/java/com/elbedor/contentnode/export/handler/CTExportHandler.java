package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.object.NodeObject;

import java.util.Collection;

/**
 * Exports the entries of a cross table, that link an object to others
 */
public class CTExportHandler {

	/**
	 * Cross table
	 */
	protected String table;

	/**
	 * Name of the reference to the object, and the table of the object
	 */
	protected String column, objectTable;

	/**
	 * Name of the reference to the linked objects, and their table
	 */
	protected String linkedColumn, linkedTable;

	/**
	 * Create the handler
	 * @param table cross table
	 * @param column name of the reference to the object
	 * @param objectTable table of the object
	 * @param linkedColumn name of the reference to the linked objects
	 * @param linkedTable table of the linked objects
	 */
	public CTExportHandler(String table, String column, String objectTable, String linkedColumn, String linkedTable) {
		this.table = table;
		this.column = column;
		this.objectTable = objectTable;
		this.linkedColumn = linkedColumn;
		this.linkedTable = linkedTable;
	}

	/**
	 * Write the links of the object to the linked objects into the object list of the export
	 * @param export export
	 * @param object object
	 * @param linked linked objects
	 * @throws NodeException
	 */
	public void exportEntries(Export export, NodeObject object, Collection<? extends NodeObject> linked) throws NodeException {
		if (export.isDryrun()) {
			return;
		}
		for (NodeObject linkedObject : linked) {
			export.writeToObjectFile(table, null, new NodeObject.GlobalId(object.getGlobalId() + "-" + linkedObject.getId()), -1,
					Reference.create(column, objectTable, object.getGlobalId()), Reference.create(linkedColumn, linkedTable, linkedObject.getGlobalId()));
		}
	}
}
