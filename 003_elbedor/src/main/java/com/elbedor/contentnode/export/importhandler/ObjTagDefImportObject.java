/*
 * Imports an object property definition from a package: the definition row, the values of its
 * object tag, the objprop row with its dictionary name and description, and the objprop_node links
 * to nodes. checkImportConflicts records missing edit or create permission and local changes newer
 * than the last import of this object. doImport reads the package data from the objtagdef, objprop
 * and dicuser maps. It resolves the construct, category and node references to local objects, and
 * fails if the construct cannot be resolved. Dictionary entries and objprop rows are found again
 * by their global id or tag id, so a repeated import updates them rather than adding duplicates.
 */
package com.elbedor.contentnode.export.importhandler;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictReason;
import com.elbedor.contentnode.export.Reference;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.nodecopy.ExportObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.ObjectTagDefinitionCategory;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.ValueList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Import object of an object property definition: its object tag with the values, its objprop row
 * with the name and description in the dictionary, and its node restrictions
 */
public class ObjTagDefImportObject extends ImportObject<ObjectTagDefinition> {

	/**
	 * Construct reference
	 */
	@ImportReference("construct_id")
	protected Reference construct;

	@Override
	public int getNumObjects(Import theImport) throws NodeException {
		// Counts the definition itself plus each value import object that refers to it by
		// objtag_id; for example, three values give 4.
		return 1 + theImport.getImportHandler("value").getReferencingObjects(theImport, Value.class, this, "objtag_id").size();
	}

	@Override
	public int getTType() {
		return ObjectTagDefinition.TYPE;
	}

	@Override
	public List<ImportObject<? extends NodeObject>> getMainObjects(Import theImport) throws NodeException {
		return Collections.singletonList(this);
	}

	@Override
	public void checkImportConflicts(Import theImport) throws NodeException {
		ObjectTagDefinition local = getLocalObject(ObjectTagDefinition.class);

		if (local != null) {
			if (!theImport.getPermHandler().canEdit(local)) {
				theImport.addImportConflict(this, local, ImportConflictReason.permission, false, null);
			}
			// A local copy changed after the last import of this object is reported as modified,
			// with true as the flag, unlike the permission conflicts.
			if (local.getEffectiveUdate() > theImport.getLastImportTime(this)) {
				theImport.addImportConflict(this, local, ImportConflictReason.modified, true, null);
			}
		} else if (!theImport.getPermHandler().canCreate(null, ObjectTagDefinition.class, null)) {
			theImport.addImportConflict(this, null, ImportConflictReason.permission, false, null);
		}
	}

	@Override
	public void doImport(Import theImport, boolean copyObject) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Map<String, Map<GlobalId, ExportObject>> objectMap = getExportObjectMap(theImport, "objtagdef");
		// Reuses the local definition with the same global id if there is one; isNew is then
		// decided by whether the object still has no id.
		ObjectTagDefinition local = createLocalObject(theImport, ObjectTagDefinition.class, getLocalObject(ObjectTagDefinition.class), copyObject);
		boolean isNew = ObjectTagDefinition.isEmptyId(local.getId());
		Map<String, Object> dataMap = objectMap.get("objtagdef").get(getGlobalId()).getDataMap();

		// Copies the exported column values first, so the exported construct_id is then
		// overwritten with the id of the local construct.
		t.setFieldData(local, dataMap);
		Construct localConstruct = construct != null ? theImport.getReferencedObject(Construct.class, construct.getGlobalId()) : null;

		// A missing construct reference, or one that does not resolve locally, aborts the import
		// with a NodeException before anything is saved.
		if (localConstruct == null) {
			throw new NodeException("Error while importing " + getGlobalId() + ": construct " + (construct != null ? construct.getGlobalId() : null) + " not found");
		}
		local.setField("construct_id", localConstruct.getId());
		// modified gathers whether any save, insert or update changed something; at the end it
		// decides between replaced and unchanged.
		boolean modified = local.save();

		// the values of the object tag
		ObjectTag tag = t.getObject(ObjectTag.class, local.getId(), true);
		// The tag is loaded with the definition's id after saving, so a new definition already has
		// its id here.
		ValueList values = tag.getValues();

		// Clearing first leaves exactly the imported values on the tag; values not in the package
		// are dropped.
		values.clear();
		for (ImportObject<Value> value : theImport.getImportHandler("value").getReferencingObjects(theImport, Value.class, this, "objtag_id")) {
			values.add(value.getObjectToImport(theImport, objectMap, copyObject));
		}
		modified |= tag.save();

		// the objprop row with its dictionary entries, category and nodes
		for (ImportObject<NodeObject> objprop : theImport.getImportHandler("objprop").getReferencingObjects(theImport, NodeObject.class, this, "objtag_id")) {
			// Each objprop import object that refers to this definition updates or creates the
			// objprop row of the local tag.
			Map<String, Object> objpropData = objectMap.get("objprop").get(objprop.getGlobalId()).getDataMap();
			Reference category = objprop.getReference("category_id");
			ObjectTagDefinitionCategory localCategory = category != null ? theImport.getReferencedObject(ObjectTagDefinitionCategory.class, category.getGlobalId()) : null;
			// Name and description become dictionary entries; an absent reference yields 0.
			int nameId = importDicEntry(theImport, objectMap, objprop.getReference("name_id"));
			int descriptionId = importDicEntry(theImport, objectMap, objprop.getReference("description_id"));
			// Finds the existing objprop row of the local tag; null means there is none yet.
			Integer objpropId = DBUtils.select("SELECT id FROM objprop WHERE objtag_id = ?", st -> st.setInt(1, local.getId()), rs -> rs.next() ? rs.getInt("id") : null);
			// The same parameter order serves the insert and the update, with the tag id last,
			// either as the objtag_id value or as the WHERE key. A missing keyword becomes an
			// empty string, and a missing category or sync flag becomes 0.
			Object[] params = { objprop.getGlobalId().toString(), nameId, descriptionId, ObjectTransformer.getString(objpropData.get("keyword"), ""),
					localCategory != null ? localCategory.getId() : 0, ObjectTransformer.getBoolean(objpropData.get("sync_contentset"), false) ? 1 : 0,
					ObjectTransformer.getBoolean(objpropData.get("sync_variants"), false) ? 1 : 0,
					ObjectTransformer.getBoolean(objpropData.get("sync_channelset"), false) ? 1 : 0, local.getId() };

			if (objpropId == null) {
				// A new row always counts as a modification, and its generated id is used for the
				// node links below.
				objpropId = DBUtils.executeInsert("INSERT INTO objprop (uuid, name_id, description_id, keyword, category_id, sync_contentset, sync_variants, sync_channelset, objtag_id)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", params).get(0);
				modified = true;
			} else {
				// An update counts as a modification only when the database reports an affected
				// row.
				modified |= DBUtils.executeUpdate("UPDATE objprop SET uuid = ?, name_id = ?, description_id = ?, keyword = ?, category_id = ?, sync_contentset = ?,"
						+ " sync_variants = ?, sync_channelset = ? WHERE objtag_id = ?", params) > 0;
			}
			// Node links are only added: INSERT IGNORE skips pairs that exist, nodes that do not
			// resolve locally are skipped, and no link is removed here.
			for (ImportObject<NodeObject> link : theImport.getImportHandler("objprop_node").getReferencingObjects(theImport, NodeObject.class, this, "objtag_id")) {
				Node node = theImport.getReferencedObject(Node.class, link.getReference("node_id").getGlobalId());

				if (node != null) {
					modified |= DBUtils.executeUpdate("INSERT IGNORE INTO objprop_node (objprop_id, node_id) VALUES (?, ?)", objpropId, node.getId()) > 0;
				}
			}
		}
		// created takes precedence over replaced; only when a new object is copied is its local id
		// passed on, otherwise -1.
		theImport.setImportObjectAction(this, isNew ? Import.ImportAction.created : modified ? Import.ImportAction.replaced : Import.ImportAction.unchanged,
				copyObject && isNew ? ObjectTransformer.getInt(local.getId(), -1) : -1);
	}

	/**
	 * Import the dictionary entry with its texts (the entry with the same global id is reused)
	 * @param theImport import
	 * @param objectMap export objects
	 * @param ref reference to the entry (outputuser)
	 * @return local id of the entry, 0 for none
	 * @throws NodeException
	 */
	protected int importDicEntry(Import theImport, Map<String, Map<GlobalId, ExportObject>> objectMap, Reference ref) throws NodeException {
		// Without a reference there is no entry, and objprop stores 0.
		if (ref == null) {
			return 0;
		}
		// The outputuser row is found by the global id stored as uuid, and is created with only
		// that uuid if it is absent.
		Integer outputId = DBUtils.select("SELECT id FROM outputuser WHERE uuid = ?", st -> st.setString(1, ref.getGlobalId().toString()),
				rs -> rs.next() ? rs.getInt("id") : null);

		if (outputId == null) {
			outputId = DBUtils.executeInsert("INSERT INTO outputuser (uuid) VALUES (?)", new Object[] { ref.getGlobalId().toString() }).get(0);
		}
		// Each text is updated by its uuid. When no row matched, it is inserted with the package
		// uuid, so the next import finds it.
		for (ImportObject<NodeObject> text : getDicEntries(theImport, ref)) {
			Map<String, Object> data = objectMap.get("dicuser").get(text.getGlobalId()).getDataMap();

			if (DBUtils.executeUpdate("UPDATE dicuser SET output_id = ?, language_id = ?, value = ? WHERE uuid = ?", outputId, data.get("language_id"), data.get("value"),
					text.getGlobalId().toString()) == 0) {
				DBUtils.executeInsert("INSERT INTO dicuser (uuid, output_id, language_id, value) VALUES (?, ?, ?, ?)",
						new Object[] { text.getGlobalId().toString(), outputId, data.get("language_id"), data.get("value") });
			}
		}
		return outputId;
	}
}
