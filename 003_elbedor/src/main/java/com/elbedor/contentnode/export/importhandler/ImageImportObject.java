/*
 * Marks imported images with the image type code and names contentimagefile as their table.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.contentnode.object.ImageFile;

/**
 * An import object for images
 */
public class ImageImportObject extends FileImportObject {

	@Override
	public int getTType() {
		return ImageFile.TYPE_IMAGE;
	}

	@Override
	protected String getTable() {
		return "contentimagefile";
	}
}
