package com.elbedor.contentnode.export.importhandler;

/**
 * An import object for images
 */
public class ImageImportObject extends FileImportObject {

	@Override
	public int getTType() {
		return 10011;
	}

	@Override
	protected String getTable() {
		return "contentimagefile";
	}
}
