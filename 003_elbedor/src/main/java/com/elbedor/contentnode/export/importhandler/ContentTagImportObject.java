package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.ValueList;

import java.util.List;
import java.util.Map;

/**
 * ImportObject implementation for the {@link ContentTag} class
 */
public class ContentTagImportObject extends ImportObject<ContentTag> {

	/**
	 * Reference to the content
	 */
	@ImportReference("content_id") protected Reference content;

	/**
	 * Reference to the construct
	 */
	@ImportReference("construct_id") protected Reference construct;

	/**
	 * Get the number of objects imported with this object
	 * @param theImport current import
	 * @return number of object
	 * @throws NodeException
	 */
	public int getNumObjects(Import theImport) throws NodeException {
		// Count is 1 plus the counts of the values and overviews that reference this tag through
		// contenttag_id.
		int num = 1;

		List<ImportObject<Value>> values = theImport.getImportHandler("value").getReferencingObjects(theImport, Value.class, this, "contenttag_id");

		for (ImportObject<Value> value: values) {
			num += value.getNumObjects(theImport);
		}

		List<ImportObject<Overview>> overviews = theImport.getImportHandler("ds").getReferencingObjects(theImport, Overview.class, this, "contenttag_id");

		for (ImportObject<Overview> overview: overviews) {
			num += overview.getNumObjects(theImport);
		}

		return num;
	}

	@Override
	public int getTType() {
		return ContentTag.TYPE;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// go to the referencing content
		ImportHandler contentHandler = theImport.getImportHandler("content");
		// A content tag takes the main objects of its content, which in turn takes those of its
		// page.
		ImportObject<Content> importedContent = contentHandler.getImportObject(theImport, Content.class, content.getGlobalId(), true);

		return importedContent.getMainObjects(theImport);
	}

	/**
	 * Get a ContentTag filled with information from this object and the export objects.
	 * @param theImport current import
	 * @param objectMap map of export objects
	 * @param copyObject true if the object shall be copied, false if not
	 * @return the contentTag object
	 * @throws NodeException
	 */
	protected ContentTag getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap, boolean copyObject)
			throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("contenttag").get(getGlobalId());

		// Set before createLocalObject. The current name is kept when the export data has none.
		setName(ObjectTransformer.getString(exportObject.getDataMap().get("name"), getName()));
		ContentTag localContentTag = createLocalObject(theImport, ContentTag.class, getLocalObject(ContentTag.class), copyObject);

		// set the data
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localContentTag, dataMap);
		// The construct must resolve to a local construct. A missing reference or an unresolved
		// construct aborts this tag with a NodeException.
		if (construct == null) {
			throw new NodeException("Error while importing contenttag " + getGlobalId() + ": no construct reference set");
		}
		Construct localConstruct = theImport.getReferencedObject(Construct.class, construct.getGlobalId());
		if (localConstruct == null) {
			throw new NodeException("Error while importing contenttag " + getGlobalId() + ": referenced construct " + construct.getGlobalId() + " not found");
		}
		// Runs after setFieldData, so the local construct id overrides anything the data map set.
		localContentTag.setConstructId(localConstruct.getId());

		// import all values
		ImportHandler valueHandler = theImport.getImportHandler("value");
		ValueList values = localContentTag.getValues();

		// Local values are dropped. Only values that reference this tag through contenttag_id are
		// added back.
		values.clear();
		List<ImportObject<Value>> tagValues = valueHandler.getReferencingObjects(theImport, Value.class, this, "contenttag_id");

		for (ImportObject<Value> importObject: tagValues) {
			Value importedValue = importObject.getObjectToImport(theImport, objectMap, copyObject);

			values.add(importedValue);
		}

		return localContentTag;
	}
}
