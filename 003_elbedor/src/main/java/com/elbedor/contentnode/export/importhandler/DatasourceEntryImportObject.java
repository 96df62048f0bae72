/*
 * Imports a single datasource entry. Its datasource_id reference is resolved to the datasource
 * import object, whose main objects it reports as its own. The datasource's getObjectToImport
 * calls getObjectToImport here for each exported "datasource_value" record and adds the resulting
 * entry to its entry list.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Datasource;
import com.elbedor.contentnode.object.DatasourceEntry;
import com.elbedor.contentnode.object.NodeObject;

import java.util.List;
import java.util.Map;

/**
 * An import object for datasource entries
 */
public class DatasourceEntryImportObject extends ImportObject<DatasourceEntry> {

	/**
	 * Datasource reference
	 */
	@ImportReference("datasource_id")
	protected Reference datasource;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// An entry counts only itself, which the datasource adds to its own count of 1.
		return 1;
	}

	@Override
	public int getTType() {
		return DatasourceEntry.TYPE_DATASOURCE_ENTRY;
	}
	
	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// the main objects of a datasource entry are the main objects of the datasource
		ImportHandler datasourceHandler = theImport.getImportHandler("datasource");
		
		// The result is dereferenced right away, so the referenced datasource must resolve to an
		// import object.
		ImportObject<Datasource> importedDatasource = datasourceHandler.getImportObject(theImport, Datasource.class,
				datasource.getGlobalId(), true);
		return importedDatasource.getMainObjects(theImport);
	}

	@Override
	protected DatasourceEntry getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		
		// Exported entries are stored under "datasource_value", the same key and handler name the
		// datasource uses. This entry's global id must be present there.
		ExportObject exportObject = objectMap.get("datasource_value").get(getGlobalId());
		
		// The existing local entry, or null, goes to createLocalObject together with the copy
		// flag.
		DatasourceEntry localEntry = createLocalObject(theImport, DatasourceEntry.class, getLocalObject(DatasourceEntry.class), copyObject);
		Map<String, Object> dataMap = exportObject.getDataMap();
		// Copies the exported field values onto the entry through the transaction. The entry is
		// only populated here, not saved.
		t.setFieldData(localEntry, dataMap);

		return localEntry;
	}
}
