/*
 * Builds a local Part from exported field data and places it under its construct. The fields are
 * copied first; for three part types info_int is then remapped to the local datasource id. After
 * that, at most one default value and any per-language names are attached. While getObjectToImport
 * runs, the part field holds the part being built, so a call that reaches it again gets the same
 * instance.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Value;

import java.util.List;
import java.util.Map;

/**
 * Import object for {@link Part} objects
 */
public class PartImportObject extends ImportObject<Part> {

	@ImportReference("construct_id")
	protected Reference construct;

	@ImportReference("name_id")
	protected Reference name;

	@ImportReference("info_int")
	protected Reference datasource;

	/**
	 * Set only while getObjectToImport is building a part and cleared before it returns normally,
	 * so a re-entrant call reuses the part in progress instead of creating another.
	 */
	protected Part part;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// Counts this part as one, then adds the count of its name import object and of each
		// default value referencing it; e.g. a name counting 1 plus one default value counting 1
		// gives 3.
		int num = 1;

		if (name != null) {
			num += theImport.getImportHandler("outputuser").getImportObject(theImport, NodeObject.class, name.getGlobalId(), true).getNumObjects(theImport);
		}

		List<ImportObject<Value>> values = theImport.getImportHandler("defaultvalue").getReferencingObjects(theImport, Value.class, this, "part_id");
		for (ImportObject<Value> value : values) {
			num += value.getNumObjects(theImport);
		}

		return num;
	}

	@Override
	public int getTType() {
		return Part.TYPE_PART;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// A part has no main object of its own: it reports its construct's main objects, so the
		// construct reference must be set.
		ImportHandler constructHandler = theImport.getImportHandler("construct");
		ImportObject<Construct> importedConstruct = constructHandler.getImportObject(theImport, Construct.class, construct.getGlobalId(), true);
		return importedConstruct.getMainObjects(theImport);
	}

	@Override
	protected Part getObjectToImport(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		if (part != null) {
			return part;
		}

		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("part").get(getGlobalId());
		// The existing local part, if any, is passed to createLocalObject together with copyObject
		// before its fields are overwritten from the export data.
		Part localPart = createLocalObject(theImport, Part.class, getLocalObject(Part.class), copyObject);
		part = localPart;

		Map<String, Object> dataMap = exportObject.getDataMap();
		t.setFieldData(localPart, dataMap);

		// fixup for the datasource reference of parts with these part types
		int typeId = part.getPartTypeId();
		// For part types 29, 30 and 32 the info_int value is replaced by the id of the locally
		// resolved datasource, or 0 when it cannot be resolved; without a datasource reference the
		// copied value stays.
		switch (typeId) {
		case 29:
		case 30:
		case 32:
			if (datasource != null) {
				Datasource ds = theImport.getReferencedObject(Datasource.class, datasource.getGlobalId());
				if (ds != null) {
					part.setInfoInt(ObjectTransformer.getInt(ds.getId(), 0));
				} else {
					part.setInfoInt(0);
				}
			}
			break;
		}

		ImportHandler defaultValueHandler = theImport.getImportHandler("defaultvalue");
		List<ImportObject<Value>> defaultValues = defaultValueHandler.getReferencingObjects(theImport, Value.class, this, "part_id");
		// Zero default values leave the default as copied; more than one fails the whole import.
		if (defaultValues.size() > 1) {
			throw new NodeException("Error while importing part " + (getGlobalId()) + " found " + defaultValues.size() + " default values (should only be one)");
		}

		for (ImportObject<Value> defaultValue : defaultValues) {
			localPart.setDefaultValue(defaultValue.getObjectToImport(theImport, objectMap, copyObject));
		}

		// Names are set only when the export holds dicuser objects; each matching entry sets the
		// name for its language_id, falling back to an empty value and language 0.
		Map<GlobalId, ExportObject> dicUserObjects = objectMap.get("dicuser");
		if (!ObjectTransformer.isEmpty(dicUserObjects)) {
			List<ImportObject<NodeObject>> names = getDicEntries(theImport, this.name);

			for (ImportObject<NodeObject> name : names) {
				ExportObject nameDataObject = dicUserObjects.get(name.getGlobalId());

				if (nameDataObject != null) {
					localPart.setName(ObjectTransformer.getString(nameDataObject.getDataMap().get("value"), ""), ObjectTransformer.getInt(nameDataObject.getDataMap().get("language_id"), 0));
				}
			}
		}

		// only return part object in first invocation
		part = null;

		return localPart;
	}
}
