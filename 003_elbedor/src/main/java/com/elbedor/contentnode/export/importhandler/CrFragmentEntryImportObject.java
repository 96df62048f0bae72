/*
 * Imports a single content repository fragment entry. Its fragment reference, filled from the
 * "cr_fragment_id" field, is resolved to the fragment import object, and the entry reports that
 * fragment's main objects as its own. The local entry itself is built when the fragment's
 * getObjectToImport calls getObjectToImport here for each exported entry record.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.cr.CrFragment;
import com.elbedor.contentnode.object.cr.CrFragmentEntry;

import java.util.List;
import java.util.Map;

/**
 * Import object for content repository fragment entries
 */
public class CrFragmentEntryImportObject extends ImportObject<CrFragmentEntry> {

	/**
	 * Fragment reference
	 */
	@ImportReference("cr_fragment_id")
	protected Reference fragment;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// An entry counts only itself, so a fragment with two entries totals 3 in its own
		// getNumObjects.
		return 1;
	}

	@Override
	public int getTType() {
		return CrFragmentEntry.TYPE;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// the main objects of a cr fragment entry are the main objects of the container
		ImportHandler crFragmentHandler = theImport.getImportHandler("cr_fragment");

		// The result is used without a null check, unlike the datasource conflict check, which
		// passes false and handles a null result.
		ImportObject<CrFragment> importedCRFragment = crFragmentHandler.getImportObject(theImport, CrFragment.class,
				fragment.getGlobalId(), true);
		return importedCRFragment.getMainObjects(theImport);
	}

	@Override
	protected CrFragmentEntry getObjectToImport(Import theImport,
			Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		// Both the "cr_fragment_entry" key and this entry's global id must be present in
		// objectMap, because the data map is read from the result.
		ExportObject exportObject = objectMap.get("cr_fragment_entry").get(getGlobalId());

		// The existing local entry, or null, is passed to createLocalObject with the copy flag,
		// and the returned object receives the exported fields.
		CrFragmentEntry localEntry = createLocalObject(theImport, CrFragmentEntry.class, getLocalObject(CrFragmentEntry.class), copyObject);
		Map<String, Object> dataMap = exportObject.getDataMap();
		// Exported field values are written onto the entry through the current transaction, and
		// nothing is saved here.
		t.setFieldData(localEntry, dataMap);

		return localEntry;
	}
}
