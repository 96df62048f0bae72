/*
 * Imports an object tag as part of the object holding it. The tag has no main object of its own,
 * and reports those of the holder referenced by obj_id. getObjectToImport builds the local tag
 * from the objtag export data and resolves its construct locally. It then replaces the values with
 * the imported values that reference the tag, and returns the tag without saving it here.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.ValueList;

import java.util.List;
import java.util.Map;

/**
 * Import object of an object tag, imported with the object holding it
 */
public class ObjectTagImportObject extends ImportObject<ObjectTag> {

	/**
	 * Reference to the object holding the tag
	 */
	@ImportReference("obj_id")
	protected Reference object;

	/**
	 * Construct reference
	 */
	@ImportReference("construct_id")
	protected Reference construct;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// Counts the tag plus each value import object that refers to it by objtag_id.
		return 1 + theImport.getImportHandler("value").getReferencingObjects(theImport, Value.class, this, "objtag_id").size();
	}

	@Override
	public int getTType() {
		return ObjectTag.TYPE;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// Returns the main objects of the holder, so the tag is imported together with that
		// object.
		return getReferencedImportObject(theImport, true, object).getMainObjects(theImport);
	}

	@Override
	protected ObjectTag getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		ObjectTag localTag = createLocalObject(theImport, ObjectTag.class, getLocalObject(ObjectTag.class), copyObject);

		// Sets the exported fields first, so the construct id from the data is then replaced by
		// the id of the local construct.
		TransactionManager.getCurrentTransaction().setFieldData(localTag, objectMap.get("objtag").get(getGlobalId()).getDataMap());
		Construct localConstruct = construct != null ? theImport.getReferencedObject(Construct.class, construct.getGlobalId()) : null;

		// A missing construct reference, or one that does not resolve locally, aborts with a
		// NodeException.
		if (localConstruct == null) {
			throw new NodeException("Error while importing objtag " + getGlobalId() + ": construct " + (construct != null ? construct.getGlobalId() : null) + " not found");
		}
		localTag.setConstructId(localConstruct.getId());
		ValueList values = localTag.getValues();

		// Clearing first leaves exactly the imported values on the tag.
		values.clear();
		for (ImportObject<Value> value : theImport.getImportHandler("value").getReferencingObjects(theImport, Value.class, this, "objtag_id")) {
			values.add(value.getObjectToImport(theImport, objectMap, copyObject));
		}
		return localTag;
	}
}
