package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.FileSizeImportException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.MissingImportfolderException;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.factory.object.FileSizeException;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.lib.etc.StringUtils;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An import object for files
 */
public class FileImportObject extends ImportObject<File> {

	/**
	 * Folder reference
	 */
	@ImportReference("folder_id")
	protected Reference folder;

	/**
	 * Reference for the master (if this file is part of a multichannelling set)
	 */
	@ImportReference("master")
	protected Reference master;

	/**
	 * Reference for the channel (if this file is part of a multichannelling set)
	 */
	@ImportReference("channel")
	protected Reference channel;

	/**
	 * Counts the file plus every object tag that references it through obj_id.
	 */
	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		int num = 1;

		// get object tags related to this file
		List<ImportObject<ObjectTag>> objTags = theImport.getImportHandler("objtag").getReferencingObjects(theImport, ObjectTag.class, this, "obj_id");
		for (ImportObject<ObjectTag> objTag : objTags) {
			num += objTag.getNumObjects(theImport);
		}

		return num;
	}

	@Override
	public int getTType() {
		return File.TYPE_FILE;
	}
	
	/**
	 * This table name keys both the object map lookup and the data map read after saving;
	 * overriding it changes which export data is read.
	 */
	protected String getTable() {
		return "contentfile";
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		File localFile = getLocalObject(File.class);

		if (isDeleted()) {
			if (localFile != null) {
				if (!theImport.getPermHandler().canDelete(localFile)) {
					theImport.addImportConflict(this, localFile, ImportConflictReason.permission, false, localFile.getName());
				}
			}
		} else {
			// Multichannelling conflicts, when found, replace the usual permission and
			// modification checks. Type 10011 is checked as ImageFile and every other type as
			// File.
			if (!checkMultichannellingConflicts(theImport, getTType() == ImageFile.TYPE_IMAGE ? ImageFile.class : File.class)) {
				if (localFile != null) {
					if (!theImport.getPermHandler().canEdit(localFile)) {
						theImport.addImportConflict(this, localFile, ImportConflictReason.permission, false, null);
					}
					if (localFile.getEffectiveUdate() > theImport.getLastImportTime(this)) {
						theImport.addImportConflict(this, localFile, ImportConflictReason.modified, true, null);
					}
				} else {
					// A missing import folder becomes a folder conflict instead of an exception.
					// When no folder is resolved, the create permission check is skipped.
					try {
						Folder importFolder = getImportFolder(theImport, null);

						if (importFolder != null) {
							if (!theImport.getPermHandler().canCreate(importFolder, File.class, null)) {
								theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
							}
						}
					} catch (MissingImportfolderException e) {
						// the import folder does not exist
						theImport.addImportConflict(this, null, ImportConflictReason.folder, true, null);
					}
				}
			}
		}
	}

	@Override
	public Folder getImportFolder(Import theImport, Folder defaultFolder) throws MissingImportfolderException, NodeException {
		return getImportFolder(theImport, folder, defaultFolder);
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
			File localFile = getLocalObject(File.class);

			if (localFile != null) {
				localFile.delete();
				theImport.setImportObjectAction(this, Import.ImportAction.deleted, -1);
			}
		} else {
			Map<String, Map<NodeObject.GlobalId, ExportObject>> exportObjectMap = getExportObjectMap(theImport, getTable());
			File file = getObjectToImport(theImport, exportObjectMap, copyObject);

			// we have to save as new object if the local file is deleted
			boolean isNew = ContentFile.isEmptyId(file.getId()) || file.isDeleted();
			boolean modified;

			// The wastebin is included while saving, so a deleted local file can still be written.
			// A size limit failure is rethrown as FileSizeImportException.
			try (WastebinFilter wastebinFilter = new WastebinFilter(Wastebin.INCLUDE)) {
				// save the file
				modified = file.save();
			} catch (FileSizeException e) {
				throw new FileSizeImportException(e.getLocalizedMessage());
			}

			// if local file was deleted, we restore it
			if (file.isDeleted()) {
				file.restore();
			}
			// unlock the file
			file.unlock();

			// get the data map of the export object
			Map<String, Object> dataMap = exportObjectMap.get(getTable()).get(getGlobalId()).getDataMap();
			handleMCExclusionDisinheritingInformation(theImport, file, dataMap);

			theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : (modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged),
					copyObject && isNew ? ObjectTransformer.getInt(file.getId(), -1) : -1);
		}
	}

	/**
	 * Get the file object to import
	 * @param theImport import
	 * @param objectMap map of all exported objects
	 * @param copyObject true for copy action, false for update actions
	 * @return object to import
	 * @throws NodeException
	 */
	@Override
	protected File getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		ExportObject exportObject = objectMap.get(getTable()).get(getGlobalId());

		File origLocalFile = null;
		// The lookup includes deleted files, so a file in the wastebin with this global id is
		// found and reused instead of being treated as missing.
		try (WastebinFilter filter = Wastebin.INCLUDE.set()) {
			origLocalFile = getLocalObject(File.class);
		}

		File localFile = null;
		// boolean for marking whether the binary data of the file will be loaded from the exported data
		boolean setBinaryData = false;

		// get the data map of the export object
		Map<String, Object> dataMap = exportObject.getDataMap();

		if (origLocalFile != null) {
			// Copy mode always creates a new object and always writes the binary data, even when a
			// local file exists.
			if (copyObject) {
				// in copy mode, we will create a new file and set the binary data
				if (getTType() == ImageFile.TYPE_IMAGE) {
					localFile = t.createObject(ImageFile.class);
				} else {
					localFile = t.createObject(File.class);
				}
				setBinaryData = true;
			} else {
				// in update mode, we will reuse the local file
				try (WastebinFilter binaryFilter = Wastebin.INCLUDE.set()) {
					if (getTType() == ImageFile.TYPE_IMAGE) {
						localFile = t.getObject(ImageFile.class, origLocalFile.getId(), true);
					} else {
						localFile = t.getObject(File.class, origLocalFile.getId(), true);
					}
				}

				// only set the binary data, if the md5 differs from the exported one
				String md5 = localFile.getMd5();
				String newMd5 = ObjectTransformer.getString(dataMap.get("md5"), null);
				setBinaryData = !StringUtils.isEqual(md5, newMd5);
			}
		} else {
			// there is no local file yet, we will create a new one
			if (getTType() == ImageFile.TYPE_IMAGE) {
				localFile = t.createObject(ImageFile.class);
			} else {
				localFile = t.createObject(File.class);
			}
			// Only an update-mode import keeps the exported global id; a copy gets its own.
			if (!copyObject) {
				localFile.setGlobalId(getGlobalId());
			}
			setBinaryData = true;
		}
		if (copyObject) {
			// Links the copied object to the exported global id.
			theImport.setCopyId(localFile, globalId);
		}

		// set the field data
		t.setFieldData(localFile, dataMap);

		// set the folder
		Folder localFolder = getImportFolder(theImport, getDefaultFolder(origLocalFile));

		localFile.setFolderId(localFolder.getId());

		// import object tags
		importObjectTags(theImport, objectMap, (ContentFile) localFile, copyObject);

		// set the binary data, if necessary
		if (setBinaryData) {
			// When no binary data was exported, the file is given an empty zero-byte stream.
			byte[] binData = ObjectTransformer.getBinary(dataMap.get("binarydata"), new byte[0]);

			localFile.setFileStream(new ByteArrayInputStream(binData));
		}

		// handle multichannelling (if the object is involved)
		doMultichannellingImport(theImport, (ContentFile) localFile);

		return localFile;
	}

	/**
	 * Get the default folder if no import folder is set
	 * @param origLocalFile original local file
	 * @return default folder
	 * @throws NodeException when the default folder could not be determined
	 */
	protected Folder getDefaultFolder(File origLocalFile) throws NodeException {
		// Returns null for a missing local file and for one in the wastebin, so neither supplies a
		// fallback folder.
		if (origLocalFile == null) {
			return null;
		} else {
			// return null if the file is deleted
			if (origLocalFile.isDeleted()) {
				return null;
			} else {
				return origLocalFile.getFolder();
			}
		}
	}
}
