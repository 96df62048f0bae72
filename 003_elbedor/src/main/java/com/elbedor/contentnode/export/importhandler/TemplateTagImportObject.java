/*
 * Builds the local copy of an exported template tag. It copies the exported field data, resolves
 * the tag's construct, and rebuilds its value list from the value import objects that point at
 * this tag, each built with the same object map and copy flag. It also counts its objects for the
 * import and hands main-object lookup to the owning template.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.ValueList;

import java.util.List;
import java.util.Map;

public class TemplateTagImportObject extends ImportObject<TemplateTag> {
	@ImportReference("templategroup_id")
	protected Reference templategroup;

	@ImportReference("template_id")
	protected Reference template;

	@ImportReference("construct_id")
	protected Reference construct;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// The count starts at 1 for the tag itself, and each referencing value and overview adds
		// its own count; a tag with two values (1 each) and one overview counting 1 gives 4.
		int num = 1;

		List<ImportObject<Value>> values = theImport.getImportHandler("value")
				.getReferencingObjects(theImport, Value.class, this, "templatetag_id");

		for (ImportObject<Value> value : values) {
			num += value.getNumObjects(theImport);
		}

		List<ImportObject<Overview>> overviews = theImport.getImportHandler("ds")
				.getReferencingObjects(theImport, Overview.class, this, "templatetag_id");

		for (ImportObject<Overview> overview : overviews) {
			num += overview.getNumObjects(theImport);
		}

		return num;
	}

	@Override
	public int getTType() {
		return TemplateTag.TYPE;
	}
	
	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		// The main objects are those of the owning template, so a tag is always grouped with the
		// template it belongs to.
		ImportHandler templateHandler = theImport.getImportHandler("template");
		ImportObject<Template> importedTemplate = templateHandler.getImportObject(theImport, Template.class,
				template.getGlobalId(), true);

		return importedTemplate.getMainObjects(theImport);
	}

	@Override
	protected TemplateTag getObjectToImport(Import theImport, Map<String, Map<NodeObject.GlobalId, ExportObject>> objectMap,
			boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ExportObject exportObject = objectMap.get("templatetag").get(getGlobalId());

		// The exported "name" wins; if the data map has none, the name already held stays.
		setName(ObjectTransformer.getString(exportObject.getDataMap().get("name"), getName()));
		TemplateTag localTemplateTag = createLocalObject(theImport, TemplateTag.class, getLocalObject(TemplateTag.class), copyObject);
		Map<String, Object> dataMap = exportObject.getDataMap();

		t.setFieldData(localTemplateTag, dataMap);

		// A construct reference is required, and a construct that can't be resolved locally also
		// aborts with a NodeException, in both cases before any values are built.
		if (construct == null) {
			throw new NodeException("Error while importing templatetag " + getGlobalId() + ": no construct reference set");
		}

		// resolve the construct
		Construct localConstruct = theImport.getReferencedObject(Construct.class, construct.getGlobalId());

		if (localConstruct == null) {
			throw new NodeException("Error while importing templatetag " + getGlobalId() + ": referenced construct " + construct.getGlobalId() + " not found");
		}
		localTemplateTag.setConstructId(localConstruct.getId());

		// create the values
		ImportHandler valueHandler = theImport.getImportHandler("value");
		ValueList values = localTemplateTag.getValues();

		// Clearing first means the tag ends up with only the exported values; local values absent
		// from the export are dropped.
		values.clear();

		List<ImportObject<Value>> tagValues = valueHandler.getReferencingObjects(theImport, Value.class, this, "templatetag_id");

		for (ImportObject<Value> importObject : tagValues) {
			// Each value resolves its own part, so a part missing locally raises
			// MissingPartImportException here.
			Value importedValue = importObject.getObjectToImport(theImport, objectMap, copyObject);

			values.add(importedValue);
		}

		return localTemplateTag;
	}
}
