package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ConstructCategory;
import com.elbedor.contentnode.object.NodeObject;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * ImportObject class for {@link ConstructCategory}
 */
public class ConstructCategoryImportObject extends ImportObject<ConstructCategory> {
	/**
	 * Reference to the name (a DicUser object)
	 */
	@ImportReference("name_id") protected Reference name;

	/**
	 * Get the number of objects imported with this object
	 * @param theImport current import
	 * @return number of object
	 * @throws NodeException
	 */
	public int getNumObjects(Import theImport) throws NodeException {
		// Counts the category itself plus whatever its name entry counts. A null name reference
		// adds nothing.
		int num = 1;

		if (name != null) {
			num += theImport.getImportHandler("outputuser").getImportObject(theImport, NodeObject.class, name.getGlobalId(), true).getNumObjects(theImport);
		}
		return num;
	}

	@Override
	public int getTType() {
		return ConstructCategory.TYPE;
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		ConstructCategory localConstructCategory = getLocalObject(ConstructCategory.class);

		// A category that is deleted in the import but absent locally needs no checks.
		if (isDeleted()) {
			// special handling if the ConstructCategory shall be deleted
			if (localConstructCategory != null) {
				if (theImport.getPermHandler().canDelete(localConstructCategory)) {
					// check whether the constructs are referenced by other objects
					ImportHandler constructImportHandler = theImport.getImportHandler("construct");
					List<Construct> constructs = localConstructCategory.getConstructs();

					for (Construct construct: constructs) {
						ImportObject<Construct> importedConstruct = constructImportHandler.getImportObject(theImport, Construct.class, construct.getGlobalId(),
								false);

						// A construct that is absent from the import counts as still in use, just
						// like one that is imported but not deleted.
						if (importedConstruct == null || !importedConstruct.isDeleted()) {
							theImport.addImportConflict(this, localConstructCategory, ImportConflictReason.referenced, true, localConstructCategory.getName().toString());
							// One conflict is enough, so the loop stops at the first construct
							// still in use.
							return;
						}
					}
				} else {
					// Without delete permission, the construct references are not checked.
					theImport.addImportConflict(this, localConstructCategory, ImportConflictReason.permission, false, localConstructCategory.getName().toString());
				}
			}
		} else {
			// normal handling
			if (localConstructCategory != null) {
				// local object exists
				// check permission to write to the object
				if (!theImport.getPermHandler().canEdit(localConstructCategory)) {
					theImport.addImportConflict(this, localConstructCategory, ImportConflictReason.permission, false, null);
				}

				// check whether the object has been modified locally
				if (localConstructCategory.getEffectiveUdate() > theImport.getLastImportTime(this)) {
					theImport.addImportConflict(this, localConstructCategory, ImportConflictReason.modified, true, null);
				}
			} else {
				// check permission to create the object
				if (!theImport.getPermHandler().canCreate(null, ConstructCategory.class, null)) {
					theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
				}
			}
		}
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<ImportObject<? extends NodeObject>>();

		// A category is its own main object.
		mainObjects.add(this);
		return mainObjects;
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		if (isDeleted()) {
			// check whether the local node has the object
			ConstructCategory localCategory = getLocalObject(ConstructCategory.class);

			// delete the object if it exists
			if (localCategory != null) {
				localCategory.delete();
				// Deleting a category that is absent locally records no action.
				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			ConstructCategory category = getObjectToImport(theImport, getExportObjectMap(theImport, "construct_category"), copyObject);
			// Computed before save(). The id read after save is reported only for new copies;
			// every other case passes -1.
			boolean isNew = ConstructCategory.isEmptyId(category.getId());
			boolean modified = category.save();

			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged,
					copyObject && isNew ? ObjectTransformer.getInt(category.getId(), -1) : -1);
		}
	}

	/**
	 * Get a ConstructCategory filled with information from this object and the export objects.
	 * @param theImport current import
	 * @param objectMap map of export objects
	 * @param copyObject true if the object shall be copied, false if not
	 * @return the constructCategory object
	 * @throws NodeException
	 */
	protected ConstructCategory getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject)
			throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("construct_category").get(getGlobalId());

		ConstructCategory localCategory = createLocalObject(theImport, ConstructCategory.class, getLocalObject(ConstructCategory.class), copyObject);

		// set the data
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localCategory, dataMap);

		// check whether ExportObjects for names and descriptions exist
		// only if ExportObjects exist for the dicuser table, names and descriptions will further be resolved.
		// if no ExportObjects exist for the dicuser table, but there are references, then the object has been exported
		// without names and descriptions (e.g. into a different export node)
		Map<NodeObject.GlobalId, ExportObject> dicUserObjects = objectMap.get("dicuser");

		if (!ObjectTransformer.isEmpty(dicUserObjects)) {
			List<ImportObject<NodeObject>> names = getDicEntries(theImport, name);

			for (ImportObject<NodeObject> name : names) {
				ExportObject nameDataObject = dicUserObjects.get(name.getGlobalId());

				if (nameDataObject != null) {
					// Each dictionary entry sets the name for its own language. A missing value
					// becomes "" and a missing language becomes 0.
					localCategory.setName(ObjectTransformer.getString(nameDataObject.getDataMap().get("value"), ""), ObjectTransformer.getInt(nameDataObject.getDataMap().get("language_id"), 0));
				}
			}
		}

		return localCategory;
	}
}
