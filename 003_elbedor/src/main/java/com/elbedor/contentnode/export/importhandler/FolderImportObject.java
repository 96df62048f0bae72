package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.MissingImportfolderException;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.AbstractFolder;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.I18nMap;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Import object for {@link Folder} objects
 */
public class FolderImportObject extends ImportObject<Folder> {

	/**
	 * Link for retrieving and updating the node longID
	 */
	@ImportReference("node_id")
	protected Reference node;

	/**
	 * Link for retrieving and updating the mother longID
	 */
	@ImportReference("mother")
	protected Reference mother;

	/**
	 * Link for retrieving and updating the master longID
	 */
	@ImportReference("master")
	protected Reference master;

	/**
	 * Link for retrieving and updating the channel longID
	 */
	@ImportReference("channel")
	protected Reference channel;

	/**
	 * Get the number of objects that will be imported by this object.
	 * The folder itself is counted (1), as well as all objecttags that
	 * are part of this folder.
	 * @param theImport import instance
	 * @return number of objects that will be imported
	 * @throws NodeException
	 */
	public int getNumObjects(Import theImport) throws NodeException {
		// Counts this folder plus whatever each object tag referencing it through "obj_id"
		// reports. A folder with two tags that each report 1 gives 3.
		int num = 1;

		List<ImportObject<ObjectTag>> objTags =
				(List) theImport.getImportHandler("objtag").getReferencingObjects(theImport, ObjectTag.class, this, "obj_id");
		for (ImportObject<ObjectTag> objTag : objTags) {
			num += objTag.getNumObjects(theImport);
		}

		return num;
	}

	/**
	 * Get the TType (override in subclasses)
	 * @return TType
	 */
	public int getTType() {
		// Subclasses override this; the root folder import object returns a different value.
		return Folder.TYPE_FOLDER;
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		Folder localFolder = getLocalObject(Folder.class);

		// A folder marked deleted only needs delete checks. If it doesn't exist locally, there is
		// nothing to check.
		if (isDeleted()) {
			if (localFolder != null) {
				handleDeleteConflicts(theImport, localFolder);
			}
			return;
		}

		// Once a multichannelling conflict is found, no further conflicts are recorded for this
		// folder.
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
			// check permission to create folders in the mother
			try {
				// With no default folder, a mother that can't be resolved raises
				// MissingImportfolderException, which is recorded as a folder conflict below.
				Folder importFolder = getImportFolder(theImport, null);
				if (importFolder != null && !theImport.getPermHandler().canCreate(importFolder, Folder.class, null)) {
					theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
				}
			} catch (MissingImportfolderException e) {
				// conflict: need import folder
				theImport.addImportConflict(this, null, ImportConflictReason.folder, true, null);
			}
		}
	}

	/**
	 * Get the folder, which shall be used to import this object
	 * @param theImport import instance
	 * @param defaultFolder default parent folder
	 * @return import folder (or super-folder)
	 * @throws MissingImportfolderException if the import folder is not set
	 */
	public Folder getImportFolder(Import theImport, Folder defaultFolder) throws MissingImportfolderException, NodeException {
		return getImportFolder(theImport, mother, defaultFolder);
	}

	/**
	 * Handle conflicts when deleting a folder
	 * @param theImport handled import
	 * @param localFolder local folder to delete
	 * @throws NodeException
	 */
	protected void handleDeleteConflicts(Import theImport, Folder localFolder) throws NodeException {
		// check permission to delete the folder
		if (!theImport.getPermHandler().canDelete(localFolder)) {
			theImport.addImportConflict(this, localFolder, ImportConflictReason.permission, false, localFolder.getName());
		} else {
			// Child types are checked in order: folders, files, images, then pages. Checking stops
			// at the first child that is either not in the import or not marked deleted there, so
			// at most one referenced conflict is recorded.
			boolean foundConflict = false;

			// check whether the folder still contains (undeleted or not imported) objects
			ImportHandler importHandler = theImport.getImportHandler("folder");
			List<Folder> folders = localFolder.getChildFolders();
			for (Folder folder : folders) {
				ImportObject<Folder> importedFolder = importHandler.getImportObject(theImport, Folder.class, folder.getGlobalId(), false);
				if (importedFolder == null || !importedFolder.isDeleted()) {
					theImport.addImportConflict(this, localFolder, ImportConflictReason.referenced, true, localFolder.getName());
					foundConflict  = true;
					break;
				}
			}
			if (!foundConflict) {
				importHandler = theImport.getImportHandler("contentfile");
				List<File> files = localFolder.getFiles();
				for (File file : files) {
					ImportObject<File> importedFile = importHandler.getImportObject(theImport, File.class, file.getGlobalId(), false);
					if (importedFile == null || !importedFile.isDeleted()) {
						theImport.addImportConflict(this, localFolder, ImportConflictReason.referenced, true, localFolder.getName());
						foundConflict  = true;
						break;
					}
				}
			}
			if (!foundConflict) {
				importHandler = theImport.getImportHandler("contentimagefile");
				List<ImageFile> images = localFolder.getImages();
				for (ImageFile image : images) {
					ImportObject<ImageFile> importedImage = importHandler.getImportObject(theImport, ImageFile.class, image.getGlobalId(), false);
					if (importedImage == null || !importedImage.isDeleted()) {
						theImport.addImportConflict(this, localFolder, ImportConflictReason.referenced, true, localFolder.getName());
						foundConflict  = true;
						break;
					}
				}
			}
			if (!foundConflict) {
				importHandler = theImport.getImportHandler("page");
				List<Page> pages = localFolder.getPages();
				for (Page page : pages) {
					ImportObject<Page> importedPage = importHandler.getImportObject(theImport, Page.class, page.getGlobalId(), false);
					if (importedPage == null || !importedPage.isDeleted()) {
						theImport.addImportConflict(this, localFolder, ImportConflictReason.referenced, true, localFolder.getName());
						foundConflict  = true;
						break;
					}
				}
			}
		}
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// Only the folder itself is a main object. Its object tags are not listed here.
		List<ImportObject<? extends NodeObject>> mainObjects = new Vector<ImportObject<? extends NodeObject>>();

		mainObjects.add(this);

		return mainObjects;
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		if (isDeleted()) {
			Folder localFolder = getLocalObject(Folder.class);

			if (localFolder != null) {
				localFolder.delete();

				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			// get export object map
			Map<String, Map<NodeObject.GlobalId, ExportObject>> exportObjectMap = getExportObjectMap(theImport, "folder");
	
			// find the local folder to compare (including the wastebin)
			Folder origLocalFolder = null;
			// The lookup includes the wastebin, so a folder deleted locally is still found and can
			// serve as the default for the mother folder.
			try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
				origLocalFolder = getLocalObject(Folder.class);
			}
			Folder folder = getObjectToImport(theImport, exportObjectMap, copyObject);
	
			// A folder restored from the wastebin is reported as created, not replaced.
			boolean isNew = AbstractFolder.isEmptyId(folder.getId()) || folder.isDeleted();
			
			if (!AbstractContentObject.isEmptyId(folder.getId())) {
				// not multichannelling derivation, needs moving, if necessary
				moveIfNeccessary(theImport, folder, origLocalFolder);
				// Restoring happens after the move, so the folder comes back under its imported
				// mother.
				if (folder.isDeleted())
					folder.restore();
			} else {
				// new (multichannelling derivation), need to set master
				doMultichannellingImport(theImport, folder);
			}
	
			// reset the publish dir to make sure it is set properly
			folder.setPublishDir(folder.getPublishDir());
	
			setTemplateReferences(theImport, folder);
	
			// This runs for every folder that has an id at this point, so existing folders get
			// multichannelling data only after moving and restoring.
			if (!AbstractContentObject.isEmptyId(folder.getId())) {
				// not multichannelling derivation anymore
				doMultichannellingImport(theImport, folder);
			}
	
			boolean modified = folder.save();
	
			// check whether we have to handle master disinheriting of channel disinheriting informations
			handleMCExclusionDisinheritingInformation(theImport, folder, exportObjectMap.get("folder").get(getGlobalId()).getDataMap());
	
			// A new id is reported only for new copies; every other case passes -1.
			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : (modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged), copyObject && isNew ? ObjectTransformer.getInt(folder.getId(), -1) : -1);
		}
	}

	/**
	 * Get the mother folder of this object based on the mother reference, importFolder and the original local folder
	 * 
	 * @param theImport
	 *            regarded import instance
	 * @param origLocalFolder
	 *            original local folder
	 * @return mother folder object
	 * @throws NodeException
	 */
	private Folder getMotherFolder(Import theImport, Folder origLocalFolder) throws NodeException {

		Folder motherFolder = null;

		if (mother == null) {
			// A non-root folder must have a mother reference. A missing one is an error, not an
			// import conflict.
			throw new NodeException("Error while importing folder " + getGlobalId() + ": no mother reference set for non-root folder");
		}

		// regular folder
		motherFolder = theImport.getReferencedObject(Folder.class, mother.getGlobalId());

		// The import folder is asked for only when the mother isn't among the referenced objects.
		// The current mother of the local folder is offered as the default.
		if (motherFolder == null) {
			// if no motherfolder was found, ask for one
			motherFolder = getImportFolder(theImport, getDefaultFolder(origLocalFolder));
		}

		if (motherFolder == null) {
			throw new NodeException("Unable to set mother folder for non-root folder " + getGlobalId());
		}

		return motherFolder;
	}

	/**
	 * Move the local folder to the given mother folder if necessary
	 * @param theImport
	 * @param localFolder
	 * @param origLocalFolder
	 * @throws NodeException
	 */
	private void moveIfNeccessary(Import theImport, Folder localFolder, Folder origLocalFolder) throws NodeException {
		Folder motherFolder = getMotherFolder(theImport, origLocalFolder);
		
		// The wastebin is included so that the mother of a deleted folder can still be read.
		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			int localFolderMotherId = 0;
			Folder localMother = localFolder.getMother();
	
			// A deleted local mother leaves the id at 0, so it never matches the target mother and
			// the folder is moved.
			if (!localMother.isDeleted()) {
				localFolderMotherId = localMother.getId();
			}
	
			int motherFolderId = motherFolder.getId();
			int localFolderNodeId = 0;
			Node channel = localFolder.getChannel();
	
			// For a channel-local folder, the current node is the channel, not the master node.
			if (channel == null) {
				localFolderNodeId = localFolder.getNode().getId();
			} else {
				localFolderNodeId = localFolder.getChannel().getId();
			}
			int folderTargetNodeId = motherFolder.getNode().getId();
	
			// A channel reference overrides the mother's node as the target. It must already be
			// resolvable in this import.
			if (this.channel != null) {
				Node importedChannel = theImport.getReferencedObject(Node.class, this.channel.getGlobalId());
				if (importedChannel == null) {
					throw new NodeException("Error while importing " + getGlobalId() + ": referenced channel " + this.channel.getGlobalId() + " not found");
				}
				folderTargetNodeId = importedChannel.getId();
			}
	
			// check whether folder has changed channels or mothers.
			if (!localFolder.isInherited() && (localFolderMotherId != motherFolderId || localFolderNodeId != folderTargetNodeId)) {
				localFolder.move(motherFolder, folderTargetNodeId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The returned folder object is the folder that will be changed by doImport() function, if it finishes successfully. If completed, this folder should have all values assigned like they will be in the database later.
	 */
	@SuppressWarnings("unchecked")
	protected Folder getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the folder from the export file
		ExportObject exportObject = objectMap.get("folder").get(getGlobalId());

		Folder origLocalFolder = null;
		Folder localFolder = null;
		// Including the wastebin lets a deleted local folder be reused instead of creating a
		// second one with the same global id.
		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			origLocalFolder = getLocalObject(Folder.class);
			localFolder = createLocalObject(theImport, Folder.class, origLocalFolder, copyObject);
		}

		Map<String, Object> dataMap = exportObject.getDataMap();

		// set the dataMap in the copy
		// Omit checking for pubdir segment here, because the pub dir segment set here will be overridden
		// when replacing the name_i18n or pub_dir_i18n lines below
		t.getAttributes().put("gtx.omit.pubDirSegment.verify", true);
		// The flag is removed in finally, so pub dir segment checks are skipped only during this
		// setFieldData call, even if it throws.
		try {
			t.setFieldData(localFolder, dataMap);
		} finally {
			t.getAttributes().remove("gtx.omit.pubDirSegment.verify");
		}

		// for i18nname, i18nPublishDir, i18nDescription we have to explicitely set the values
		if (dataMap.containsKey("name_i18n")) {
			localFolder.setNameI18n(I18nMap.transform(dataMap.get("name_i18n"), new I18nMap()));
		}
		if (dataMap.containsKey("pub_dir_i18n")) {
			localFolder.setPublishDirI18n(I18nMap.transform(dataMap.get("pub_dir_i18n"), new I18nMap()));
		}
		if (dataMap.containsKey("description_i18n")) {
			localFolder.setDescriptionI18n(I18nMap.transform(dataMap.get("description_i18n"), new I18nMap()));
		}

		// import the object tags
		importObjectTags(theImport, objectMap, localFolder, copyObject);

		// Only a folder without an id gets its mother here. Existing folders are moved in doImport
		// instead.
		if (AbstractContentObject.isEmptyId(localFolder.getId())) {
			// the folder is a new one, get the mother folder
			Folder motherFolder = getMotherFolder(theImport, origLocalFolder);
			localFolder.setMotherId(motherFolder.getId());
		}

		return localFolder;
	}

	/**
	 * Set the references to templates, which are connected to this folder by template_folder objects.
	 * @param theImport import instance
	 * @param localFolder imported local folder
	 * @throws NodeException
	 */
	protected void setTemplateReferences(Import theImport, Folder localFolder) throws NodeException {
		// get a list of currently connected templates
		List<Template> templates = localFolder.getTemplates();

		// look for TemplateFolder-s referencing this Folder
		ImportHandler templateFolderHandler = theImport.getImportHandler("template_folder");
		// Each template_folder entry that references this folder through "folder_id" and has a
		// resolvable template adds that template once. Entries without a template reference or
		// with an unresolved template are skipped.
		List<ImportObject<NodeObject>> templateFolders = (List) templateFolderHandler.getReferencingObjects(theImport, NodeObject.class, this, "folder_id");

		for (ImportObject<NodeObject> templateFolder : templateFolders) {
			Reference templateReference = templateFolder.getReference("template_id");

			if (templateReference != null) {
				Template localTemplate = theImport.getReferencedObject(Template.class, templateReference.getGlobalId());

				if (localTemplate != null && !templates.contains(localTemplate)) {
					templates.add(localTemplate);
				}
			}
		}
	}

	/**
	 * Get the mother of the original local folder to be used as default folder.
	 * 
	 * @param origLocalFolder
	 *            original local folder object
	 * @return default folder, or null if the original folder is null or deleted
	 * @throws NodeException
	 */
	protected Folder getDefaultFolder(Folder origLocalFolder) throws NodeException {

		// check whether origLocalFolder was already set
		if (origLocalFolder == null) {
			// With no default, getImportFolder must find the import folder on its own or throw.
			return null;
		}

		// a deleted folder gives no default folder
		if (origLocalFolder.isDeleted()) {
			return null;
		}

		return origLocalFolder.getMother();
	}

}
