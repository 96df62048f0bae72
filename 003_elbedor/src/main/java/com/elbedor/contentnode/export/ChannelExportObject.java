package com.elbedor.contentnode.export;

import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;

import java.util.Map;

/**
 * Export object of an object that belongs to a channel (a localized copy or a channel-local object)
 */
public class ChannelExportObject extends ExportObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance
	 * @param tableId table name
	 * @param dataMap data of the object
	 * @param globalId global id
	 */
	public ChannelExportObject(String tableId, Map<String, Object> dataMap, AbstractImportExportController.GlobalId globalId) {
		super(tableId, dataMap, globalId);
	}
}
