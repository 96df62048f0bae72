/*
 * Exports object tag definitions along with what they depend on: the construct, its values, the
 * category, node assignments and an optional objprop row. An excluded auto-included definition is
 * written only as an exclude reference and returns false, so none of its dependencies follow.
 * Otherwise, unless the export is a dry run, it writes the objtag row from getExportObject. When
 * the definition carries a positive objprop id, it also writes the objprop row from
 * getObjPropExportObject and the name and description dictionary entries. Construct, values,
 * category and node entries are exported afterwards in every non-excluded case, while the
 * definition is the current main object.
 */
package com.elbedor.contentnode.export.handler;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.AbstractImportExport;
import com.elbedor.contentnode.export.Export;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.export.importhandler.ObjTagDefImportObject;
import com.elbedor.contentnode.i18n.CNDictionary;
import com.elbedor.contentnode.nodecopy.AbstractImportExportController;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.ObjectTagDefinitionCategory;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.ValueList;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ObjTagDefHandler extends AbstractImportExportHandler<ObjTagDefImportObject> {
	public ObjTagDefHandler() {
		super("objtag", "objtagdef", ObjectTagDefinition.TYPE, true);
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

		ObjectTagDefinition definition = (ObjectTagDefinition) object;
		ObjectTag objectTag = definition.getObjectTag();

		// The exclude reference is recorded with an empty reference array, and its ExportObject
		// holds only the name. Nothing is pushed, so no pop is needed before returning false.
		if (!included && export.isExcluded(definition)) {
			// simply write an exclude reference
			insertIntoBundleContainedObject(export, definition, true);
			if (!export.isDryrun()) {
				export.writeToObjectFile(getTableId(), definition.getName(), definition.getGlobalId(), definition.getEffectiveUdate(), true, false, new Reference[0]);
				export.writeExportObject(new ExportObject(getTableId(), definition.getName(), new AbstractImportExportController.GlobalId(object)), false);
			}
			return false;
		}

		export.pushCurrentMainObject(object);
		insertIntoBundleContainedObject(export, definition);

		// Everything inside this block is skipped in a dry run. The dependency exports below still
		// run, so their handlers see the same objects either way.
		if (!export.isDryrun()) {
			export.writeToObjectFile(getTableId(), definition.getName(), definition.getGlobalId(), definition.getEffectiveUdate(), Reference.create(
					"construct_id", "construct", objectTag.getConstruct()));
			export.writeExportObject(getExportObject(export, object), false);
			// An objprop id of 0 or less skips both the objprop row and the dictionary entries.
			if (definition.getObjectPropId() > 0) {
				NodeObject.GlobalId objprop = NodeObject.GlobalId.getGlobalId("objprop", definition.getObjectPropId());

				// If no global id exists for the objprop id, only the objprop row is skipped. The
				// dictionary entries below are still exported.
				if (objprop != null) {
					CNDictionary.getOutputUserEntry(definition.getNameId());
					CNDictionary.getOutputUserEntry(definition.getDescriptionId());

					// The objprop row has no name and an update date of -1. It references the
					// dictionary entries for name and description, the objtag by its global id,
					// and the category.
					export.writeToObjectFile("objprop", null, objprop, -1,
							Reference.create("name_id", "outputuser", NodeObject.GlobalId.getGlobalId("outputuser", definition.getNameId())),
							Reference.create("description_id", "outputuser", NodeObject.GlobalId.getGlobalId("outputuser",
									definition.getDescriptionId())), new Reference("objtag_id", "objtagdef", objectTag.getGlobalId(), ObjectTagDefinition.TYPE, false),
							Reference.create("category_id", "objprop_category", definition.getCategory()));
					export.writeExportObject(getObjPropExportObject(export, definition, objprop), false);
				}
				exportDicEntry(export, definition.getNameId());
				exportDicEntry(export, definition.getDescriptionId());
			}
		}

		// export the construct
		ExportHandler exportHandler = null;

		// Each dependency is passed with included false, so exclusion rules of the target handler
		// still apply.
		exportHandler = export.getExportHandler(Construct.TYPE_CONSTRUCT);
		exportHandler.exportObject(export, objectTag.getConstruct(), false);

		exportHandler = export.getExportHandler("value");

		// export the values
		ValueList values = objectTag.getValues();

		for (Value value : values) {
			exportHandler.exportObject(export, value, false);
		}

		exportHandler = export.getExportHandler(ObjectTagDefinitionCategory.TYPE);
		exportHandler.exportObject(export, definition.getCategory(), false);
		
		// Node assignments go through the handler registered for objprop_node, using the
		// definition's node list.
		CTExportHandler ctExportHandler = export.getCTExportHandler("objprop_node");
		ctExportHandler.exportEntries(export, definition, definition.getNodes());

		export.popCurrentMainObject();
		return true;
	}

	@Override
	public ExportObject getExportObject(AbstractImportExport export, NodeObject object) throws NodeException {
		assertClass(object);
		ObjectTagDefinition definition = (ObjectTagDefinition) object;
		ObjectTag objTag = definition.getObjectTag();

		Map<String, Object> dataMap = new HashMap<String, Object>(9);

		// obj_id is always 0. The tag settings come from the definition's ObjectTag, not from the
		// definition itself.
		dataMap.put("obj_id", 0);
		dataMap.put("obj_type", definition.getTargetType());
		dataMap.put("construct_id", getId(objTag.getConstruct()));
		dataMap.put("enabled", objTag.getEnabledValue());
		dataMap.put("name", objTag.getName());
		dataMap.put("intag", objTag.isIntag() ? 1 : 0);
		dataMap.put("inheritable", objTag.isInheritable() ? 1 : 0);
		dataMap.put("required", objTag.isRequired() ? 1 : 0);
		// An empty node list means the definition applies to all nodes. With no nodes, allnodes is
		// 1; with two assigned nodes, it is 0.
		dataMap.put("allnodes", definition.getNodes().isEmpty() ? 1 : 0);

		// The record is keyed by the ObjectTag's global id rather than the definition's.
		return new ExportObject(getTableId(), dataMap, new AbstractImportExportController.GlobalId(objTag));
	}

	/**
	 * Builds the objprop record keyed by the global id passed in. Type, creator, editor and dates
	 * are fixed at 0, and the keyword is empty.
	 */
	protected ExportObject getObjPropExportObject(AbstractImportExport export, ObjectTagDefinition definition, NodeObject.GlobalId globalId) throws NodeException {

		Map<String, Object> dataMap = new HashMap<String, Object>(2);

		dataMap.put("name_id", definition.getNameId());
		dataMap.put("description_id", definition.getDescriptionId());
		dataMap.put("o_type", 0);
		dataMap.put("keyword", "");
		dataMap.put("creator", 0);
		dataMap.put("cdate", 0);
		dataMap.put("editor", 0);
		dataMap.put("edate", 0);
		dataMap.put("objtag_id", definition.getObjectTag().getId());
		dataMap.put("category_id", getId(definition.getCategory()));
		// Sync flags are written only when OBJTAG_SYNC is on. sync_channelset additionally needs
		// MULTICHANNELLING, so with sync on and multichannelling off, just two flags are written.
		if (NodeConfigRuntimeConfiguration.isFeature(Feature.OBJTAG_SYNC)) {
			dataMap.put("sync_contentset", definition.isSyncContentset());
			dataMap.put("sync_variants", definition.isSyncVariants());
			if (NodeConfigRuntimeConfiguration.isFeature(Feature.MULTICHANNELLING)) {
				dataMap.put("sync_channelset", definition.isSyncChannelset());
			}
		}

		// The table name objprop is given directly instead of getTableId, because this row belongs
		// to the objprop table.
		return new ExportObject("objprop", dataMap, new AbstractImportExportController.GlobalId(globalId));
	}

	@Override
	public ImportObject<ObjectTagDefinition> createImportObject() {
		return new ObjTagDefImportObject();
	}
}
