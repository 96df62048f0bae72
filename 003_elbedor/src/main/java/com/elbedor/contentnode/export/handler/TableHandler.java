package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.NodeObject;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Handler of the objects of a table that have no handler of their own: the object is exported
 * with the columns of its row, and with references for the given columns.
 */
public class TableHandler extends AbstractImportExportHandler<ImportObject<? extends NodeObject>> {

	/**
	 * Creates the import objects
	 */
	protected Supplier<ImportObject<? extends NodeObject>> importObjectFactory;

	/**
	 * Referenced table by referencing column
	 */
	protected Map<String, String> referenceColumns = new HashMap<>();

	/**
	 * Create the handler
	 * @param table table
	 * @param ttype T_TYPE
	 * @param mainObjects true if the objects are main objects
	 * @param importObjectFactory creates the import objects
	 * @param references pairs of referencing column and referenced table
	 */
	public TableHandler(String table, int ttype, boolean mainObjects, Supplier<ImportObject<? extends NodeObject>> importObjectFactory, String... references) {
		super(table, ttype, mainObjects);
		this.importObjectFactory = importObjectFactory;
		for (int i = 0; i + 1 < references.length; i += 2) {
			referenceColumns.put(references[i], references[i + 1]);
		}
	}

	@Override
	public boolean exportObject(Export export, NodeObject object, boolean included) throws NodeException {
		Export.checkInterrupted();
		if (object == null || !doHandleOnce(export, object)) {
			return false;
		}
		if (!included && export.isExcluded(object)) {
			return false;
		}
		if (mainObjects) {
			export.pushCurrentMainObject(object);
		}
		insertIntoBundleContainedObject(export, object);
		if (!export.isDryrun()) {
			ExportObject exportObject = getExportObject(export, object);
			Map<?, ?> data = exportObject.getDataMap();
			List<Reference> references = new ArrayList<>();

			for (Map.Entry<String, String> ref : referenceColumns.entrySet()) {
				Object value = data.get(ref.getKey());

				if (value instanceof Number && ((Number) value).intValue() > 0) {
					references.add(Reference.create(ref.getKey(), ref.getValue(), NodeObject.GlobalId.getGlobalId(ref.getValue(), ((Number) value).intValue())));
				}
			}
			Object udate = data.get("udate");

			export.writeToObjectFile(getTableId(), (String) data.get("name"), object.getGlobalId(), udate instanceof Number ? ((Number) udate).intValue() : -1,
					references.toArray(new Reference[references.size()]));
			export.writeExportObject(exportObject, false);
		}
		if (mainObjects) {
			export.popCurrentMainObject();
		}
		return true;
	}

	@Override
	public ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException {
		Map<String, Object> dataMap = DBUtils.select("SELECT * FROM " + table + " WHERE id = ?", st -> st.setInt(1, object.getId()), rs -> {
			Map<String, Object> map = new HashMap<>();

			if (rs.next()) {
				ResultSetMetaData meta = rs.getMetaData();

				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String column = meta.getColumnLabel(i);

					if (!"id".equals(column) && !"uuid".equals(column)) {
						map.put(column, rs.getObject(i));
					}
				}
			}
			return map;
		});

		return new ExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(object));
	}

	@Override
	public ImportObject<? extends NodeObject> createImportObject() {
		return importObjectFactory.get();
	}
}
