package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.TagmapEntry;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * ImportObject implementation for the ContentRepository class. It is its own main object and
 * carries its tagmap entries and fragment links.
 */
public class ContentRepositoryImportObject extends ImportObject<ContentRepository> {
	/**
	 * Get the number of objects imported with this object
	 * @param theImport current import
	 * @return number of object
	 * @throws NodeException
	 */
	public int getNumObjects(Import theImport) throws NodeException {
		// Count is 1 plus the counts of all tagmap entries that reference this repository.
		int num = 1;

		List<ImportObject<TagmapEntry>> entries = theImport.getImportHandler("tagmap").getReferencingObjects(theImport, TagmapEntry.class, this, "contentrepository_id");

		for (ImportObject<TagmapEntry> entry: entries) {
			num += entry.getNumObjects(theImport);
		}
		return num;
	}

	@Override
	public int getTType() {
		return ContentRepository.TYPE;
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		ContentRepository localCR = getLocalObject(ContentRepository.class);

		if (isDeleted()) {
			// special handling if the ContentRepository shall be deleted
			if (localCR != null) {
				if (!theImport.getPermHandler().canDelete(localCR)) {
					// Without delete permission, node references are not checked.
					theImport.addImportConflict(this, localCR, ImportConflictReason.permission, false, localCR.getName());
				} else {
					// check whether the contentrepository is referenced by nodes that are not deleted
					ImportHandler folderNodeHandler = theImport.getImportHandler("foldernode");
					List<Node> nodes = localCR.getNodes();

					for (Node node: nodes) {
						// Each node is matched through its folder in the foldernode import.
						ImportObject<Folder> importedFolderNode = folderNodeHandler.getImportObject(theImport, Folder.class, node.getFolder().getGlobalId(), false);

						if (importedFolderNode == null || !importedFolderNode.isDeleted()) {
							// A node that is missing from the import, or imported but not deleted,
							// still uses the repository. The loop does not stop, so each such node
							// adds its own conflict.
							theImport.addImportConflict(this, localCR, ImportConflictReason.referenced, true, localCR.getName());
						}
					}
				}
			}
		} else {
			// normal handling
			if (localCR != null) {
				// local object exists
				// check permissions to write to the object
				if (!theImport.getPermHandler().canEdit(localCR)) {
					theImport.addImportConflict(this, localCR, ImportConflictReason.permission, false, null);
				}

				// check whether the object has been modified locally
				if (localCR.getEffectiveUdate() > theImport.getLastImportTime(this)) {
					// A local change newer than the last import of this object is a conflict,
					// independent of the permission check.
					theImport.addImportConflict(this, localCR, ImportConflictReason.modified, true, null);
				}
			} else {
				// check permission to create the object
				if (!theImport.getPermHandler().canCreate(null, ContentRepository.class, null)) {
					theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
				}
			}
		}
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<ImportObject<? extends NodeObject>>();

		mainObjects.add(this);
		// A repository is its own main object.
		return mainObjects;
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		if (isDeleted()) {
			// check whether the local node has the object
			ContentRepository localCR = getLocalObject(ContentRepository.class);

			// delete the object if it exists
			if (localCR != null) {
				localCR.delete();
				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			ContentRepository cr = getObjectToImport(theImport, getExportObjectMap(theImport, "contentrepository"), copyObject);
			boolean isNew = ContentRepository.isEmptyId(cr.getId());
			// The import's user group id is passed to save(), or null when it is unset or cannot
			// be converted.
			boolean modified = cr.save(ObjectTransformer.getInteger(theImport.getUserGroupId(), null));

			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged,
					copyObject && isNew ? ObjectTransformer.getInt(cr.getId(), -1) : -1);
		}
	}

	/**
	 * Get a ContentRepository filled with information from this object
	 * @param theImport current import
	 * @param objectMap map of export objects
	 * @param copyObject true if the object shall be copied, false if not
	 * @return the contentRepository object
	 * @throws NodeException
	 */
	protected ContentRepository getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject)
			throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("contentrepository").get(getGlobalId());
		ContentRepository localCR = createLocalObject(theImport, ContentRepository.class, getLocalObject(ContentRepository.class), copyObject);

		// set the data
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localCR, dataMap);

		// import tagmap entries
		ImportHandler entryHandler = theImport.getImportHandler("tagmap");
		List<TagmapEntry> entries = localCR.getEntries();

		// Local entries are dropped and rebuilt from every tagmap export object in the map.
		entries.clear();
		Map<NodeObject.GlobalId, ExportObject> map = objectMap.get("tagmap");

		if (!ObjectTransformer.isEmpty(map)) {
			for (Map.Entry<NodeObject.GlobalId, ExportObject> entry : map.entrySet()) {
				ImportObject<TagmapEntry> importObject = entryHandler.getImportObject(theImport, TagmapEntry.class, entry.getKey(), true);
				TagmapEntry importedEntry = importObject.getObjectToImport(theImport, objectMap, copyObject);

				entries.add(importedEntry);
			}
		}

		// postpone references for cr_fragments
		ImportHandler crCrFragmentHandler = theImport.getImportHandler("contentrepository_cr_fragment");
		// Fragment links come from the cross table. Only links that carry a cr_fragment_id are
		// passed on as postponed references; the others are skipped.
		List<ImportObject<NodeObject>> referencedFragments = crCrFragmentHandler.getReferencingObjects(theImport, NodeObject.class, this, "contentrepository_id");

		for (ImportObject<NodeObject> crossRef: referencedFragments) {
			Reference fragmentRef = crossRef.getReference("cr_fragment_id");

			if (fragmentRef != null) {
				theImport.addPostponedReference(this, new Import.PostponedCRFragment(fragmentRef.getGlobalId()));
			}
		}

		return localCR;
	}
}
