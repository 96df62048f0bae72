package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.ImportHandler;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base of the handlers of an object type: the export of its objects and their import objects.
 * @param <T> class of the import objects
 */
public abstract class AbstractImportExportHandler<T extends ImportObject<? extends NodeObject>> implements ExportHandler, ImportHandler {

	/**
	 * Logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * Table of the objects
	 */
	protected String table;

	/**
	 * Name under which the objects are stored in the package, if it differs from the table
	 */
	protected String subTable;

	/**
	 * T_TYPE of the objects
	 */
	protected int ttype;

	/**
	 * True if the objects are main objects (with an own file in the package, imported on their own)
	 */
	protected boolean mainObjects;

	/**
	 * Import objects of the import, by global id
	 */
	protected Map<GlobalId, ImportObject<? extends NodeObject>> importObjects = new LinkedHashMap<>();

	/**
	 * Create a handler
	 * @param table table
	 * @param ttype T_TYPE
	 * @param mainObjects true if the objects are main objects
	 */
	protected AbstractImportExportHandler(String table, int ttype, boolean mainObjects) {
		this(table, null, ttype, mainObjects);
	}

	/**
	 * Create a handler
	 * @param table table
	 * @param subTable name of the objects in the package
	 * @param ttype T_TYPE
	 * @param mainObjects true if the objects are main objects
	 */
	protected AbstractImportExportHandler(String table, String subTable, int ttype, boolean mainObjects) {
		this.table = table;
		this.subTable = subTable;
		this.ttype = ttype;
		this.mainObjects = mainObjects;
	}

	/**
	 * Get the name of the objects in the package
	 * @return table id
	 */
	public String getTableId() {
		return subTable != null ? subTable : table;
	}

	/**
	 * Get the T_TYPE
	 * @return ttype
	 */
	public int getTType() {
		return ttype;
	}

	/**
	 * Check whether the objects are main objects
	 * @return true for main objects
	 */
	public boolean isMainObjects() {
		return mainObjects;
	}

	/**
	 * Get the export object holding the data of the object
	 * @param export export
	 * @param object object
	 * @return export object
	 * @throws NodeException
	 */
	public abstract ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException;

	/**
	 * Create an (empty) import object
	 * @return import object
	 */
	public abstract ImportObject<? extends NodeObject> createImportObject();

	/**
	 * Sort the import objects of the handler into import order
	 * @param theImport import
	 * @param importObjects import objects
	 * @throws NodeException
	 */
	protected void sortImportObjects(Import theImport, List<ImportObject<? extends NodeObject>> importObjects) throws NodeException {
	}

	/**
	 * Mark the object as handled by the export
	 * @param export export
	 * @param object object
	 * @return true if the object was not handled before
	 */
	protected boolean doHandleOnce(Export export, NodeObject object) {
		List<Integer> handled = export.getHandledObjects(getTableId());

		if (handled.contains(object.getId())) {
			return false;
		}
		handled.add(object.getId());
		return true;
	}

	/**
	 * Assert that the object is of the type of the handler
	 * @param object object
	 * @throws NodeException if not
	 */
	protected void assertClass(NodeObject object) throws NodeException {
		Class<? extends NodeObject> clazz = TransactionManager.getCurrentTransaction().getClass(ttype);

		if (clazz == null || !clazz.isInstance(object)) {
			throw new NodeException(getClass().getSimpleName() + " cannot handle " + object);
		}
	}

	/**
	 * Get the id of the object
	 * @param object object (may be null)
	 * @return id or 0
	 */
	protected int getId(NodeObject object) {
		return object != null && object.getId() != null ? object.getId() : 0;
	}

	/**
	 * Record the object as contained in the exported package
	 * @param export export
	 * @param object object
	 */
	protected void insertIntoBundleContainedObject(Export export, NodeObject object) {
		insertIntoBundleContainedObject(export, object, false);
	}

	/**
	 * Record the object as contained in the exported package
	 * @param export export
	 * @param object object
	 * @param excluded true if only its reference is contained
	 */
	protected void insertIntoBundleContainedObject(Export export, NodeObject object, boolean excluded) {
		export.addContainedObject(getTableId(), object.getGlobalId(), excluded);
	}

	/**
	 * Put the multichannelling exclusion and the disinherited channels of the object into the data map
	 * @param object object
	 * @param dataMap data map
	 * @throws NodeException
	 */
	protected void addMCExclusionDisinheritingInformation(NodeObject object, Map<String, Object> dataMap) throws NodeException {
		if (!(object instanceof Disinheritable) || !NodeConfigRuntimeConfiguration.isFeature(Feature.MULTICHANNELLING)) {
			return;
		}
		Disinheritable<?> disinheritable = (Disinheritable<?>) object;

		dataMap.put("mc_exclude", disinheritable.isExcluded());
		dataMap.put("mc_disinherit", disinheritable.getDisinheritedChannels().stream().map(Node::getGlobalId).map(String::valueOf).collect(Collectors.joining(",")));
		dataMap.put("disinherit_default", disinheritable.isDisinheritDefault());
	}

	/**
	 * Export the dictionary entry (outputuser) with its texts (dicuser) into the file of the current main object
	 * @param export export
	 * @param outputId id of the dictionary entry
	 * @throws NodeException
	 */
	protected void exportDicEntry(Export export, int outputId) throws NodeException {
		GlobalId output = outputId > 0 ? GlobalId.getGlobalId("outputuser", outputId) : null;

		if (output == null || export.isDryrun() || export.getHandledObjects("outputuser").contains(outputId)) {
			return;
		}
		export.getHandledObjects("outputuser").add(outputId);
		export.writeToObjectFile("outputuser", null, output, -1);
		export.writeExportObject(new ExportObject("outputuser", new HashMap<String, Object>(), new AbstractImportExportController.GlobalId(output)), false);
		List<Object[]> texts = DBUtils.select("SELECT uuid, language_id, value FROM dicuser WHERE output_id = ? AND uuid IS NOT NULL", st -> st.setInt(1, outputId), rs -> {
			List<Object[]> rows = new ArrayList<>();

			while (rs.next()) {
				rows.add(new Object[] { rs.getString("uuid"), rs.getInt("language_id"), rs.getString("value") });
			}
			return rows;
		});

		for (Object[] text : texts) {
			GlobalId dicEntry = new GlobalId((String) text[0]);
			Map<String, Object> dataMap = new HashMap<>();

			dataMap.put("language_id", text[1]);
			dataMap.put("value", text[2]);
			export.writeToObjectFile("dicuser", null, dicEntry, -1, Reference.create("output_id", "outputuser", output));
			export.writeExportObject(new ExportObject("dicuser", dataMap, new AbstractImportExportController.GlobalId(dicEntry)), false);
		}
	}

	@Override
	public void handleOptionalDependency(Export export, NodeObject dependency, NodeObject mainObject, String referenceName) throws NodeException {
		if (dependency != null && !export.isExcluded(dependency)) {
			exportObject(export, dependency, false);
		}
	}

	/**
	 * Add an import object of the package
	 * @param theImport import
	 * @param importObject import object
	 */
	public void addImportObject(Import theImport, ImportObject<? extends NodeObject> importObject) {
		importObjects.put(importObject.getGlobalId(), importObject);
	}

	/**
	 * Get the import objects of the package, in import order
	 * @param theImport import
	 * @return import objects
	 * @throws NodeException
	 */
	public List<ImportObject<? extends NodeObject>> getImportObjects(Import theImport) throws NodeException {
		List<ImportObject<? extends NodeObject>> list = new ArrayList<>(importObjects.values());

		sortImportObjects(theImport, list);
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends NodeObject> ImportObject<U> getImportObject(Import theImport, Class<U> clazz, GlobalId globalId, boolean mustExist) throws NodeException {
		ImportObject<? extends NodeObject> importObject = importObjects.get(globalId);

		if (importObject == null && mustExist) {
			throw new NodeException("The package does not hold " + getTableId() + " " + globalId);
		}
		return (ImportObject<U>) importObject;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends NodeObject> List<ImportObject<U>> getReferencingObjects(Import theImport, Class<U> clazz, ImportObject<?> object, String referenceName)
			throws NodeException {
		List<ImportObject<U>> referencing = new ArrayList<>();

		for (ImportObject<? extends NodeObject> importObject : importObjects.values()) {
			if (importObject.references((ImportObject<? extends NodeObject>) object, referenceName)) {
				referencing.add((ImportObject<U>) importObject);
			}
		}
		return referencing;
	}
}
