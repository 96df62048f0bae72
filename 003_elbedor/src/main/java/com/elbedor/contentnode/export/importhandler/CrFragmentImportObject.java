/*
 * Imports a content repository fragment together with its entries. getNumObjects counts the
 * fragment plus each entry import object that refers to it through "cr_fragment_id".
 * checkImportConflicts records permission and local-modification conflicts before anything is
 * written. doImport either deletes the local fragment or builds it with getObjectToImport, saves
 * it and records whether it was created, replaced or unchanged. Building replaces the local entry
 * list with one entry per exported "cr_fragment_entry" record, each produced by that entry's
 * import object.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.cr.CrFragment;
import com.elbedor.contentnode.object.cr.CrFragmentEntry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * An import object for content repository fragments
 */
public class CrFragmentImportObject extends ImportObject<CrFragment> {

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		int num = 1;

		// Entries are the "cr_fragment_entry" import objects whose "cr_fragment_id" reference
		// points here. Each entry returns 1, so two entries give 1 + 1 + 1 = 3.
		List<ImportObject<CrFragmentEntry>> entries = theImport.getImportHandler("cr_fragment_entry").getReferencingObjects(theImport,
				CrFragmentEntry.class, this, "cr_fragment_id");
		for (ImportObject<CrFragmentEntry> entry : entries) {
			num += entry.getNumObjects(theImport);
		}
		return num;
	}

	@Override
	public int getTType() {
		return CrFragment.TYPE;
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		CrFragment localCRFragment = getLocalObject(CrFragment.class);

		// A fragment marked as deleted only needs delete permission on an existing local copy. If
		// there is none, no conflict is raised.
		if (isDeleted()) {
			if (localCRFragment != null) {
				if (!theImport.getPermHandler().canDelete(localCRFragment)) {
					theImport.addImportConflict(this, localCRFragment, ImportConflictReason.permission, false, localCRFragment.getName());
				}
			}
		} else {
			if (localCRFragment != null) {
				if (!theImport.getPermHandler().canEdit(localCRFragment)) {
					theImport.addImportConflict(this, localCRFragment, ImportConflictReason.permission, false, null);
				}
				// This is checked independently of the edit permission above, so one fragment can
				// get both a permission and a modified conflict when its local change is newer
				// than the last import.
				if (localCRFragment.getEffectiveUdate() > theImport.getLastImportTime(this)) {
					theImport.addImportConflict(this, localCRFragment, ImportConflictReason.modified, true, null);
				}
			} else {
				// Without a local fragment a new one will be created, so create permission for
				// CrFragment is checked with no parent.
				if (!theImport.getPermHandler().canCreate(null, CrFragment.class, null)) {
					theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
				}
			}
		}
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<ImportObject<? extends NodeObject>>();

		// A fragment is its own single main object, and its entries report this list through
		// getMainObjects.
		mainObjects.add(this);

		return mainObjects;
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		if (isDeleted()) {
			CrFragment localCRFragment = getLocalObject(CrFragment.class);

			if (localCRFragment != null) {
				// delete local cr fragment
				localCRFragment.delete();
				// The action is recorded only when a local fragment existed and was deleted, with
				// -1 as the id argument.
				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			CrFragment crFragment = getObjectToImport(theImport, getExportObjectMap(theImport, "cr_fragment"), copyObject);

			// An empty id means createLocalObject returned an unsaved object, so this save will
			// create it.
			boolean isNew = AbstractContentObject.isEmptyId(crFragment.getId());
			// The import's user group id is converted to an Integer, defaulting to null, and
			// passed to save. The boolean result tells whether anything changed.
			boolean modified = crFragment.save(ObjectTransformer.getInteger(theImport.getUserGroupId(), null));
			// A new fragment is reported as created, and an existing one as replaced or unchanged
			// depending on save. A real id is passed only for a new object in copy mode, otherwise
			// -1.
			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : (modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged),
					copyObject && isNew ? ObjectTransformer.getInt(crFragment.getId(), -1) : -1);
		}
	}

	@Override
	protected CrFragment getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		ExportObject exportObject = objectMap.get("cr_fragment").get(getGlobalId());

		CrFragment localCRFragment = createLocalObject(theImport, CrFragment.class, getLocalObject(CrFragment.class), copyObject);
		Map<String, Object> dataMap = exportObject.getDataMap();
		t.setFieldData(localCRFragment, dataMap);

		ImportHandler entryHandler = theImport.getImportHandler("cr_fragment_entry");

		// Clearing the list returned by getEntries drops local entries absent from the export,
		// since only exported entries are added back below.
		List<CrFragmentEntry> entries = localCRFragment.getEntries();
		// clear entries, because we will import all assigned entries
		entries.clear();

		// Each record in the "cr_fragment_entry" map is added, and the map is not filtered by
		// fragment here. A missing or empty map leaves the fragment with no entries.
		Map<NodeObject.GlobalId, ExportObject> map = objectMap.get("cr_fragment_entry");
		if (!ObjectTransformer.isEmpty(map)) {
			for (Iterator<Entry<NodeObject.GlobalId, ExportObject>> i = map.entrySet().iterator(); i.hasNext();) {
				Entry<NodeObject.GlobalId, ExportObject> entry = i.next();
				// The entry import object is found by the record's global id. It builds its entry
				// from the same objectMap and copy flag, so entries follow the fragment's copy or
				// update mode.
				ImportObject<CrFragmentEntry> importObject = entryHandler.getImportObject(theImport, CrFragmentEntry.class, entry.getKey(), true);
				CrFragmentEntry importedEntry = importObject.getObjectToImport(theImport, objectMap, copyObject);
				entries.add(importedEntry);
			}
		}

		return localCRFragment;
	}
}
