package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.AbstractFolder;
import com.elbedor.contentnode.object.AbstractNode;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;

import java.util.Map;

/**
 * Import object for root folders of nodes
 */
public class FolderNodeImportObject extends FolderImportObject {

	/**
	 * The node, that was imported (as first import of this handler). This node will later have
	 * the subfolders, pages and files imported.
	 */
	protected Node importedNode;

	@Override
	public int getTType() {
		// Root folders of nodes use their own type value instead of the one for regular folders.
		return Node.TYPE_NODE;
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		Folder localFolder = getLocalObject(Folder.class);

		if (isDeleted()) {
			if (localFolder != null) {
				// check whether the folder can be deleted
				handleDeleteConflicts(theImport, localFolder);
			}
			return;
		}

		if (checkMultichannellingConflicts(theImport, Folder.class)) {
			return;
		}

		if (localFolder != null) {
			// check permission to edit the (locally existing) folder
			if (!theImport.getPermHandler().canEdit(localFolder)) {
				theImport.addImportConflict(this, localFolder, ImportConflictReason.permission, false, null);
			}
			// check modification of the folder after last import
			if (localFolder.getEffectiveUdate() > theImport.getLastImportTime(this)) {
				theImport.addImportConflict(this, localFolder, ImportConflictReason.modified, true, null);
			}
		} else {
			// check permission to create a node
			if (!theImport.getPermHandler().canCreate(null, Node.class, null)) {
				theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
			}
		}
	}

	/**
	 * Replaced doImport of FolderImportObject. The node is imported together with
	 * its root folder.
	 */
	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		if (isDeleted()) {
			// Deleting a root folder deletes its node, looked up by the node reference.
			Node localNode = t.getObject(Node.class, node.getGlobalId());
			if (localNode != null) {
				localNode.delete();
				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			// get object import object
			getObjectToImport(theImport, getExportObjectMap(theImport, "foldernode"), copyObject);

			// New or not is decided by the node id, not the folder id.
			boolean isNew = AbstractNode.isEmptyId(importedNode.getId());

			if (isNew) {
				// disable publish directly after creating a node
				importedNode.setPublishDisabled(true);
			}

			boolean modified = importedNode.save();

			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : (modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged), copyObject && isNew ? ObjectTransformer.getInt(importedNode.getId(), -1) : -1);
		}
	}

	@Override
	protected Folder getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the folder from the export file
		ExportObject exportObject = objectMap.get("foldernode").get(getGlobalId());

		// get the local folder to override (or null)
		Folder localFolder = createLocalObject(theImport, Folder.class, getLocalObject(Folder.class), copyObject);

		// set the dataMap in the copy
		Map<String, Object> dataMap = exportObject.getDataMap();
		t.setFieldData(localFolder, dataMap);

		// get the referenced node (it will be imported, but we use it in here)
		ImportHandler nodeHandler = theImport.getImportHandler("node");
		// The node import object must exist; this fetches it even though the node is imported
		// separately.
		ImportObject<Node> importedNode = nodeHandler.getImportObject(theImport, Node.class, node.getGlobalId(), true);

		// assign the folder to the node
		Node localNode = importedNode.getObjectToImport(theImport, objectMap, copyObject);
		localNode.setFolder(localFolder);

		// remember the node for assigning it later to the subfolders and pages
		this.importedNode = localNode;

		importObjectTags(theImport, objectMap, localFolder, copyObject);

		doMultichannellingImport(theImport, localFolder);

		return localFolder;
	}

	@Override
	protected void doMultichannellingImport(Import theImport, LocalizableNodeObject<? extends NodeObject> object) throws NodeException {
		// Only a new root folder of a channel gets its master here. All other cases use the
		// inherited handling.
		if (channel != null && AbstractFolder.isEmptyId(object.getId())) {
			// this object is newly created as root folder of a channel
			Node localChannel = importedNode;
			Reference master = getReference("master");

			if (master == null) {
				throw new NodeException("Error while importing " + getGlobalId() + ": it is root folder of a new channel, but has no master set");
			}

			// find the master object in the already imported objects
			LocalizableNodeObject<? extends NodeObject> localMaster = (LocalizableNodeObject<? extends NodeObject>) theImport.getReferencedObject(object.getObjectInfo().getObjectClass(), master.getGlobalId());

			// The master root folder must already be among the imported or referenced objects,
			// otherwise the import fails.
			if (localMaster == null) {
				throw new NodeException("Error while importing " + getGlobalId() + ": referenced master " + master.getGlobalId() + " not found");
			}

			((Folder) object).setChannelMaster((Folder) localMaster);
		} else {
			super.doMultichannellingImport(theImport, object);
		}
	}
}
