/*
 * Imports a tagmap entry by creating or reusing a local TagmapEntry and copying onto it the field
 * data exported under the "tagmap" key for this object's global id. The entry counts as a single
 * object and has no main object of its own, reporting those of the content repository it
 * references.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.TagmapEntry;

import java.util.List;
import java.util.Map;

/**
 * Import Object implementation for a tagmap entry
 */
public class TagmapEntryImportObject extends ImportObject<TagmapEntry> {

	@ImportReference("contentrepository_id")
	protected Reference contentrepository;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// Always one: no referencing objects are added to the count.
		return 1;
	}

	@Override
	public int getTType() {
		return TagmapEntry.TYPE;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// Delegates to the content repository import object, so the contentrepository reference
		// must be set.
		ImportHandler crHandler = theImport.getImportHandler("contentrepository");
		ImportObject<ContentRepository> importedCR = crHandler.getImportObject(theImport, ContentRepository.class, contentrepository.getGlobalId(), true);
		return importedCR.getMainObjects(theImport);
	}

	@Override
	protected TagmapEntry getObjectToImport(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("tagmap").get(getGlobalId());
		// The existing local entry found by global id, if any, is passed to createLocalObject
		// along with copyObject.
		TagmapEntry localEntry = createLocalObject(theImport, TagmapEntry.class, getLocalObject(TagmapEntry.class), copyObject);

		Map<String, Object> dataMap = exportObject.getDataMap();
		t.setFieldData(localEntry, dataMap);

		return localEntry;
	}
}
