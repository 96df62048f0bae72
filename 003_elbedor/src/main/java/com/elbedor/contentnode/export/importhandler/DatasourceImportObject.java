/*
 * Imports a datasource with its entries after first checking whether the import may proceed. The
 * conflict check skips internal objects and refuses to delete a datasource that a construct part
 * still uses unless that construct is deleted too. It also requires a local copy for an excluded
 * datasource and otherwise checks permissions and local modifications. doImport deletes the
 * datasource or builds and saves it, and building replaces its entry list with the exported
 * "datasource_value" entries sorted by sort order.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Part;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * An import object for datasources
 */
public class DatasourceImportObject extends ImportObject<Datasource> {

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		int num = 1;
		
		// Entries are the "datasource_value" import objects whose "datasource_id" reference points
		// here. Each returns 1, so three entries give a total of 4.
		List<ImportObject<DatasourceEntry>> entries = theImport.getImportHandler("datasource_value").getReferencingObjects(theImport, DatasourceEntry.class,
				this, "datasource_id");
		for (ImportObject<DatasourceEntry> entry : entries) {
			num += entry.getNumObjects(theImport);
		}
		return num;
	}

	@Override
	public int getTType() {
		return Datasource.TYPE_DATASOURCE;
	}
	
	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		// Internal datasources raise no conflicts at all, whether they are deleted, excluded or
		// changed locally.
		if (isInternal()) {
			return;
		}
		Datasource localDS = getLocalObject(Datasource.class);
		if (isDeleted()) {
			// when the datasource will be deleted
			if (localDS != null) {
				// there is a local datasource
				if (!theImport.getPermHandler().canDelete(localDS)) {
					// Without delete permission the usage check in the else branch is skipped, so
					// this case adds at most one conflict.
					theImport.addImportConflict(this, localDS, ImportConflictReason.permission, false, localDS.getName());
				} else {
					ImportHandler constructHandler = theImport.getImportHandler("construct");
					// check whether the datasource is still used by parts of constructs, that are not deleted
					List<Part> parts = localDS.getParts();
					
					for (Part part : parts) {
						// Here false is passed and the result may be null. A null result means the
						// construct is not in the import, so its part still uses the datasource.
						ImportObject<Construct> importedConstruct = constructHandler.getImportObject(theImport, Construct.class, part.getConstruct().getGlobalId(), false);
						// One part still in use is enough: the referenced conflict is added once
						// and the loop stops. For example, parts of construct A, deleted in the
						// import, and construct B, not in the import, give one conflict from B.
						if (importedConstruct == null || !importedConstruct.isDeleted()) {
							theImport.addImportConflict(this, localDS, ImportConflictReason.referenced, true, localDS.getName());
							break;
						}
					}
				}
			}
		} else {
			// An excluded datasource is not imported itself, so it must already exist locally.
			// Otherwise an existance conflict is recorded.
			if (isExcluded()) {
				if (localDS == null) {
					theImport.addImportConflict(this, null, ImportConflictReason.existance, false, null);
				}
			} else {
				if (localDS != null) {
					if (!theImport.getPermHandler().canEdit(localDS)) {
						theImport.addImportConflict(this, localDS, ImportConflictReason.permission, false, null);
					}
					// This runs regardless of the permission result, so both a permission and a
					// modified conflict can be recorded for one datasource.
					if (localDS.getEffectiveUdate() > theImport.getLastImportTime(this)) {
						theImport.addImportConflict(this, localDS, ImportConflictReason.modified, true, null);
					}
				} else {
					// Create permission is checked for Datasource with no parent and no further
					// argument.
					if (!theImport.getPermHandler().canCreate(null, Datasource.class, null)) {
						theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
					}
				}
			}
		}
	}
	
	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<ImportObject<? extends NodeObject>>();
		
		mainObjects.add(this);

		return mainObjects;
	}
	
	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		if (isDeleted()) {
			Datasource localDS = getLocalObject(Datasource.class);
			
			if (localDS != null) {
				// delete local datasource
				localDS.delete();
				// The deleted action is recorded only when a local datasource existed.
				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			Datasource ds = getObjectToImport(theImport, getExportObjectMap(theImport, "datasource"), copyObject);

			// An empty id means the datasource was never saved and save will create it. Only then
			// is the new id reported in copy mode.
			boolean isNew = Datasource.isEmptyId(ds.getId());
			boolean modified = ds.save();
			// The action is created for a new datasource, otherwise replaced or unchanged
			// depending on save's result.
			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : (modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged),
					copyObject && isNew ? ObjectTransformer.getInt(ds.getId(), -1) : -1);
		}
	}

	@Override
	protected Datasource getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		ExportObject exportObject = objectMap.get("datasource").get(getGlobalId());

		Datasource localDS = createLocalObject(theImport, Datasource.class, getLocalObject(Datasource.class), copyObject);
		Map<String, Object> dataMap = exportObject.getDataMap();
		t.setFieldData(localDS, dataMap);

		ImportHandler entryHandler = theImport.getImportHandler("datasource_value");
		
		// The list is cleared so that only exported entries remain after the loop.
		List<DatasourceEntry> entries = localDS.getEntries();
		// clear entries, because we will import all assigned entries
		entries.clear();

		// Sorting happens only when this map has records. A missing or empty map leaves an empty
		// entry list.
		Map<NodeObject.GlobalId, ExportObject> map = objectMap.get("datasource_value");
		if (!ObjectTransformer.isEmpty(map)) {
			for (Iterator<Entry<NodeObject.GlobalId, ExportObject>> i = map.entrySet().iterator(); i.hasNext();) {
				Entry<NodeObject.GlobalId, ExportObject> entry = i.next();
				// Each entry builds itself from the same objectMap and copy flag, so it follows
				// the datasource's copy or update mode.
				ImportObject<DatasourceEntry> importObject = entryHandler.getImportObject(theImport, DatasourceEntry.class, entry.getKey(), true);
				DatasourceEntry importedEntry = importObject.getObjectToImport(theImport, objectMap, copyObject);
				entries.add(importedEntry);
			}

			// and sort the entries by their sortorder
			Collections.sort(entries, new Comparator<DatasourceEntry>() {
				public int compare(DatasourceEntry o1, DatasourceEntry o2) {
					// Orders entries ascending by sort order. For example, sort orders 3 and 1
					// give 2, so the entry with 1 comes first.
					return (o1.getSortOrder() - o2.getSortOrder());
				}
			});
		}
		
		return localDS;
	}
}
