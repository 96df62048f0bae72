/*
 * Writes file objects into an export and supplies the import object and import order for them.
 * exportObject checks for interruption, doHandleOnce and exclusion. Unless the export is a dry
 * run, it then writes an object-file entry with folder, master and channel references, followed by
 * the full record from getExportObject. Finally it hands every object tag of the file to the
 * object tag handler. All of this runs between pushCurrentMainObject and popCurrentMainObject, so
 * the tags are exported while the file is the current main object.
 */
package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.ChannelExportObject;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.FileImportObject;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for exporting files.
 * @see FileImportObject
 */
public class FileHandler extends AbstractImportExportHandler<FileImportObject> {
	public FileHandler() {
		super("contentfile", File.TYPE_FILE, true);
	}
	
	@Override
	public boolean exportObject(Export export, NodeObject object, boolean included) throws NodeException {
		Export.checkInterrupted();
		if (logger.isDebugEnabled()) {
			logger.debug("Exporting " + (included ? "included" : "auto-included") + " " + object);
		}
		if (!doHandleOnce(export, object)) {
			return false;
		}

		File file = (File) object;

		// Exclusion applies only to auto-included files: a file passed with included true is
		// exported even when isExcluded reports it. An excluded auto-included file returns false
		// before anything is pushed or written.
		if (!included && export.isExcluded(file)) {
			return false;
		}

		export.pushCurrentMainObject(object);
		insertIntoBundleContainedObject(export, file);

		if (!export.isDryrun()) {
			Reference masterRef = null;
			Reference channelRef = null;

			// Only channel files get references beyond the folder, so for other files the array
			// carries two null entries. A channel file that equals its own master gets a channel
			// reference but no master reference.
			if (file.getChannel() != null) {
				File master = file.getMaster();

				if (!file.equals(master)) {
					masterRef = Reference.create(export, "master", master);
				}
				channelRef = Reference.create(export, "channel", file.getChannel());
			}
			export.writeToObjectFile(getTableId(), file.getName(), file.getGlobalId(), file.getEffectiveUdate(), new Reference[] {
					Reference.create(export, "folder_id", file.getFolder()),
					masterRef, channelRef
			});
			export.writeExportObject(getExportObject(export, object), false);
		}

		// export the assigned object tags
		ExportHandler exportHandler = null;

		// This runs even in a dry run. Tags are passed with included false, so exclusion can still
		// skip each one.
		exportHandler = export.getExportHandler(ObjectTag.TYPE);
		Map<String, ? extends Tag> objTags = file.getObjectTags();

		for (Tag objTag : objTags.values()) {
			exportHandler.exportObject(export, objTag, false);
		}

		export.popCurrentMainObject();
		return true;
	}

	@Override
	public ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException {
		assertClass(object);
		File file = (File) object;
		Map<String, Object> dataMap = new HashMap<String, Object>(15);

		dataMap.put("name", file.getName());
		dataMap.put("filetype", file.getFiletype());
		dataMap.put("folder_id", file.getFolder().getId());
		dataMap.put("filesize", file.getFilesize());
		// Creator, editor, both dates, pixel size and dpi are written as constant 0 rather than
		// read from the file.
		dataMap.put("creator", 0);
		dataMap.put("cdate", 0);
		dataMap.put("editor", 0);
		dataMap.put("edate", 0);
		dataMap.put("description", file.getDescription());
		dataMap.put("sizex", 0);
		dataMap.put("sizey", 0);
		dataMap.put("md5", file.getMd5());
		dataMap.put("dpix", 0);
		dataMap.put("dpiy", 0);
		dataMap.put("force_online", file.isForceOnline() ? 1 : 0);
		addMCExclusionDisinheritingInformation(file, dataMap);

		// The whole content is copied into memory in 4096-byte chunks until read returns 0 or -1,
		// so the record holds a byte array as large as the file. An IOException is rethrown as a
		// NodeException naming the file.
		try (InputStream dbFileStream = file.getFileStream()) {
			ByteArrayOutputStream binData = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[4096];

			while ((read = dbFileStream.read(buffer)) > 0) {
				binData.write(buffer, 0, read);
			}

			dbFileStream.close();

			dataMap.put("binarydata", binData.toByteArray());
		} catch (IOException e) {
			throw new NodeException("Error while exporting " + file, e);
		}

		// Channel files are wrapped in a ChannelExportObject and others in a plain ExportObject,
		// both with the same table id, data map and global id.
		if (file.getChannel() != null) {
			return new ChannelExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
		} else {
			return new ExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
		}
	}
	
	@Override
	public ImportObject<File> createImportObject() {
		return new FileImportObject();
	}
	
	/**
	 * Sort the list of Files so, that all master files come first.
	 */
	@Override
	protected void sortImportObjects(Import theImport, List<ImportObject<? extends NodeObject>> importObjects) throws NodeException {
		Collections.sort(importObjects, new MasterComparator());
	}
}
