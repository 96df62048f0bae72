package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Import.PostponedNodeReference;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ImportObject for Nodes
 */
public class NodeImportObject extends ImportObject<Node> {
	/**
	 * Folder
	 */
	@ImportReference("folder_id")
	protected Reference folder;

	/**
	 * Contentrepository ID
	 */
	@ImportReference("contentrepository_id")
	protected Reference contentrepository;

	/**
	 * Default File Folder
	 */
	@ImportReference("default_file_folder_id")
	protected Reference defaultFileFolder;

	/**
	 * Default Image Folder
	 */
	@ImportReference("default_image_folder_id")
	protected Reference defaultImageFolder;

	public int getNumObjects(Import theImport) throws NodeException {
		return 1;
	}

	public int getTType() {
		return -1;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		ImportHandler foldernodeImportHandler = theImport.getImportHandler("foldernode");
		ImportObject<Folder> importedFolder = foldernodeImportHandler.getImportObject(theImport, Folder.class, folder.getGlobalId(), true);

		return importedFolder.getMainObjects(theImport);
	}

	@Override
	protected Node getObjectToImport(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("node").get(getGlobalId());

		// Check if the object already exists locally
		Node localNode = createLocalObject(theImport, Node.class, getLocalObject(Node.class), copyObject);

		// Reset the fields of the object based upon the contents of the exported data
		@SuppressWarnings("unchecked")
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localNode, dataMap);

		if (contentrepository != null) {
			// local contentrepository (if exists)
			ContentRepository localCR = theImport.getReferencedObject(ContentRepository.class, contentrepository.getGlobalId());
			if (localCR != null) {
				localNode.setContentrepositoryId(localCR.getId());
			}
		}

		// set the default folders
		List<ImportObject<? extends NodeObject>> mainObjects = getMainObjects(theImport);
		for (ImportObject<? extends NodeObject> mainObject : mainObjects) {
			if (defaultFileFolder != null || defaultImageFolder != null) {
				// the referenced folders might not be imported yet, so they are set in a postponed way
				theImport.addPostponedReference(mainObject, new PostponedNodeReference(defaultFileFolder, defaultImageFolder));
			}
		}

		// (re-)set the constructs/languages assigned to this node, except if it is a channel
		if (!localNode.isChannel()) {
			List<Construct> constructs = getAssignedConstructs(theImport, localNode);
			List<Construct> currentConstructs = localNode.getConstructs();

			for (Construct construct : constructs) {
				if (!currentConstructs.contains(construct)) {
					currentConstructs.add(construct);
				}
			}

			List<ContentLanguage> languages = getAssignedLanguages(theImport, localNode);
			List<ContentLanguage> currentLanguages = localNode.getLanguages();

			// we remove the languages if they are already assigned to the node
			currentLanguages.removeAll(languages);

			// now we add the languages to be assigned to the top of the list
			currentLanguages.addAll(0, languages);
		}

		return localNode;
	}

	/**
	 * Get the list of constructs assigned to the import-node
	 * @param theImport import
	 * @param node import node
	 * @return list of constructs assigned to the import-node
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected List<Construct> getAssignedConstructs(Import theImport, Node node) throws NodeException {
		List<Construct> constructs = new ArrayList<Construct>();

		ImportHandler constructNodeHandler = theImport.getImportHandler("construct_node");
		List<ImportObject<NodeObject>> constructNodes = constructNodeHandler.getReferencingObjects(theImport, NodeObject.class, this, "node_id");

		for (ImportObject<NodeObject> constructNode : constructNodes) {
			Reference constructReference = constructNode.getReference("construct_id");

			if (constructReference != null) {
				Construct localConstruct = theImport.getReferencedObject(Construct.class, constructReference.getGlobalId());

				if (localConstruct != null) {
					constructs.add(localConstruct);
				}
			}
		}
		return constructs;
	}

	/**
	 * Get the list of languages assigned to the import-node
	 * @param theImport import
	 * @param node import node
	 * @return list of languages assigned to the import-node
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected List<ContentLanguage> getAssignedLanguages(Import theImport, Node node) throws NodeException {
		List<ContentLanguage> languages = new ArrayList<ContentLanguage>();

		ImportHandler nodeLanguageHandler = theImport.getImportHandler("node_contentgroup");
		List<ImportObject<NodeObject>> assignments = nodeLanguageHandler.getReferencingObjects(theImport, NodeObject.class, this, "node_id");

		for (ImportObject<NodeObject> assignment : assignments) {
			Reference langReference = assignment.getReference("contentgroup_id");

			if (langReference != null) {
				ContentLanguage localLanguage = theImport.getReferencedObject(ContentLanguage.class, langReference.getGlobalId());

				if (localLanguage != null) {
					languages.add(localLanguage);
				}
			}
		}
		return languages;
	}
}
