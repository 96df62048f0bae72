package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.factory.TransactionManager;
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
	 * Cross tables linking the objects to others: cross table, column of the object, column and table of the linked object
	 */
	protected List<String[]> crossTables = new ArrayList<>();

	/**
	 * Export the links of the objects in the cross table with the objects
	 * @param crossTable cross table
	 * @param column column of the object
	 * @param linkedColumn column of the linked object
	 * @param linkedTable table of the linked object
	 * @return this handler
	 */
	public TableHandler withCrossTable(String crossTable, String column, String linkedColumn, String linkedTable) {
		crossTables.add(new String[] { crossTable, column, linkedColumn, linkedTable });
		return this;
	}

	/**
	 * Store the objects in the package under another name than their table
	 * @param subTable name of the objects in the package
	 * @return this handler
	 */
	public TableHandler withSubTable(String subTable) {
		this.subTable = subTable;
		return this;
	}

	/**
	 * Name of the reference to the current main object, that holds the (contained) objects (null for none)
	 */
	protected String mainObjectReference;

	/**
	 * Export the objects with a reference to the current main object, that holds them
	 * @param referenceName name of the reference
	 * @return this handler
	 */
	public TableHandler withMainObjectReference(String referenceName) {
		mainObjectReference = referenceName;
		return this;
	}

	/**
	 * Contained objects exported with the objects: table, column referring to the object, class
	 */
	protected List<Object[]> children = new ArrayList<>();

	/**
	 * Export the objects of the table, that refer to an object with the column, with the object
	 * @param childTable table of the contained objects
	 * @param column column referring to the object
	 * @param clazz class of the contained objects
	 * @return this handler
	 */
	public TableHandler withChildren(String childTable, String column, Class<? extends NodeObject> clazz) {
		children.add(new Object[] { childTable, column, clazz });
		return this;
	}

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

			if (mainObjectReference != null && export.getCurrentMainObject() != null && !mainObjects) {
				references.add(Reference.create(export, mainObjectReference, export.getCurrentMainObject()));
			}
			export.writeToObjectFile(getTableId(), (String) data.get("name"), object.getGlobalId(), udate instanceof Number ? ((Number) udate).intValue() : -1,
					references.toArray(new Reference[references.size()]));
			export.writeExportObject(exportObject, false);
			for (String[] cross : crossTables) {
				List<Integer> linkedIds = DBUtils.select("SELECT " + cross[2] + " AS id FROM " + cross[0] + " WHERE " + cross[1] + " = ?", st -> st.setInt(1, object.getId()),
						DBUtils.IDLIST);

				for (Integer linkedId : linkedIds) {
					NodeObject.GlobalId linked = NodeObject.GlobalId.getGlobalId(cross[3], linkedId);

					if (linked != null) {
						export.writeToObjectFile(cross[0], null, new NodeObject.GlobalId(object.getGlobalId() + "-" + linkedId), -1,
								Reference.create(cross[1], getTableId(), object.getGlobalId()), Reference.create(cross[2], cross[3], linked));
					}
				}
			}
		}
		for (Object[] child : children) {
			ExportHandler childHandler = export.getExportHandler((String) child[0]);
			List<Integer> childIds = DBUtils.select("SELECT id FROM `" + child[0] + "` WHERE " + child[1] + " = ? ORDER BY id", st -> st.setInt(1, object.getId()),
					DBUtils.IDLIST);

			for (Integer childId : childIds) {
				@SuppressWarnings("unchecked")
				NodeObject childObject = TransactionManager.getCurrentTransaction().getObject((Class<? extends NodeObject>) child[2], childId);

				childHandler.exportObject(export, childObject, false);
			}
		}
		if (mainObjects) {
			export.popCurrentMainObject();
		}
		return true;
	}

	@Override
	public ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException {
		Map<String, Object> dataMap = DBUtils.select("SELECT * FROM `" + table + "` WHERE id = ?", st -> st.setInt(1, object.getId()), rs -> {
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
