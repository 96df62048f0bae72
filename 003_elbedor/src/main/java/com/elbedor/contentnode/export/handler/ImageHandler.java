/*
 * Writes image files into an export along the same path as plain files, but with real image
 * metadata in the data record. exportObject checks for interruption, doHandleOnce and exclusion.
 * Unless the export is a dry run, it writes an object-file entry with folder, master and channel
 * references plus the record from getExportObject. It then exports each object tag while the image
 * is pushed as the current main object. On import, ImageImportObject instances are ordered with
 * MasterComparator.
 */
package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.ChannelExportObject;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.ImageImportObject;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.ImageFile;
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
 * This class is responsible for exporting images.
 * @see ImageImportObject
 */
public class ImageHandler extends AbstractImportExportHandler<ImageImportObject> {
	public ImageHandler() {
		super("contentfile", "contentimagefile", ImageFile.TYPE_IMAGE, true);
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

		ImageFile image = (ImageFile) object;

		// Only auto-included images can be skipped as excluded. One passed with included true is
		// always written, and a skipped one returns false before the push.
		if (!included && export.isExcluded(image)) {
			return false;
		}

		export.pushCurrentMainObject(object);
		insertIntoBundleContainedObject(export, image);

		if (!export.isDryrun()) {
			Reference masterRef = null;
			Reference channelRef = null;

			// For an image without a channel, both references stay null. For a channel image that
			// is its own master, only the channel reference is set. The master is typed as File,
			// since getMaster returns one.
			if (image.getChannel() != null) {
				File master = image.getMaster();

				if (!image.equals(master)) {
					masterRef = Reference.create(export, "master", master);
				}
				channelRef = Reference.create(export, "channel", image.getChannel());
			}
			export.writeToObjectFile(getTableId(), image.getName(), image.getGlobalId(), image.getEffectiveUdate(), new Reference[] {
					Reference.create(export, "folder_id", image.getFolder()),
					masterRef, channelRef
			});
			export.writeExportObject(getExportObject(export, object), false);
		}

		// export the assigned object tags
		ExportHandler exportHandler = null;

		exportHandler = export.getExportHandler(ObjectTag.TYPE);
		Map<String, ? extends Tag> objTags = image.getObjectTags();

		// Tag export happens even during a dry run. Each tag is auto-included, so its handler can
		// still exclude it.
		for (Tag objTag : objTags.values()) {
			exportHandler.exportObject(export, objTag, false);
		}

		export.popCurrentMainObject();
		return true;
	}

	@Override
	public ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException {
		assertClass(object);
		ImageFile image = (ImageFile) object;
		Map<String, Object> dataMap = new HashMap<String, Object>(15);

		dataMap.put("name", image.getName());
		dataMap.put("filetype", image.getFiletype());
		// Unlike the file handler, the folder id is taken through getId rather than by calling
		// getId on the folder directly.
		dataMap.put("folder_id", getId(image.getFolder()));
		dataMap.put("filesize", image.getFilesize());
		// Only authorship fields and dates are fixed at 0; width, height, dpi and the fpx/fpy
		// values come from the image itself.
		dataMap.put("creator", 0);
		dataMap.put("cdate", 0);
		dataMap.put("editor", 0);
		dataMap.put("edate", 0);
		dataMap.put("description", image.getDescription());
		dataMap.put("sizex", image.getSizeX());
		dataMap.put("sizey", image.getSizeY());
		dataMap.put("md5", image.getMd5());
		dataMap.put("dpix", image.getDpiX());
		dataMap.put("dpiy", image.getDpiY());
		dataMap.put("fpx", image.getFpX());
		dataMap.put("fpy", image.getFpY());
		dataMap.put("force_online", image.isForceOnline() ? 1 : 0);
		addMCExclusionDisinheritingInformation(image, dataMap);

		// The full binary content is buffered in memory in 4096-byte reads until read returns 0 or
		// -1. Failures surface as a NodeException naming the image.
		try (InputStream dbFileStream = image.getFileStream()) {
			ByteArrayOutputStream binData = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[4096];

			while ((read = dbFileStream.read(buffer)) > 0) {
				binData.write(buffer, 0, read);
			}

			dbFileStream.close();

			dataMap.put("binarydata", binData.toByteArray());
		} catch (IOException e) {
			throw new NodeException("Error while exporting " + image, e);
		}

		// The channel choice matches the master/channel references written in exportObject:
		// channel images get a ChannelExportObject.
		if (image.getChannel() != null) {
			return new ChannelExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
		} else {
			return new ExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
		}
	}
	
	@Override
	public ImportObject<? extends NodeObject> createImportObject() {
		return new ImageImportObject();
	}
	
	/**
	 * Sort the list of Files so, that all master files come first.
	 */
	@Override
	protected void sortImportObjects(Import theImport, List<ImportObject<? extends NodeObject>> importObjects) throws NodeException {
		Collections.sort(importObjects, new MasterComparator());
	}
}
